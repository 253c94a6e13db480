/*
 * Runs on UpdateJob's thread and downloads from the given URL only when the app is neither
 * foreground nor visible. Otherwise it finishes the job with a reschedule request. A download call
 * that throws also finishes with a reschedule.
 */
package app.speech;

import android.app.job.JobParameters;
import android.content.Context;

import app.peldator.kidwrite.UpdateJob;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateCheck implements Function0<Unit> {
    public final UpdateJob updateJob;
    public final JobParameters params;
    public final String url;
    public UpdateCheck(UpdateJob updateJob,JobParameters params,String url){ this.updateJob=updateJob;this.params=params;this.url=url; }
    @Override
    public final Unit invoke() {
            String url = this.url;
            // App 在前景或可見時不動手：結束這次工作並要求重排；在背景才下載。
            android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(info);
            // Lower importance numbers mean more important, so both the foreground and visible
            // states satisfy this check.
            if (info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                updateJob.jobFinished(params, true);
                return Unit.INSTANCE;
            }
            boolean started = false;
            try {
                Context appCtx = updateJob.getApplicationContext();
                AppUtils.downloadInBackground(appCtx, url, new UpdateProgressListener());
                // Set only if downloadInBackground returns without throwing.
                started = true;
            } catch (Exception ignored) {
                // 下載失敗：交給系統重排
            }
            // The reschedule flag is the opposite of started, so only a throwing download call
            // asks to run again.
            updateJob.jobFinished(params, !started);
            return Unit.INSTANCE;
    }


}
