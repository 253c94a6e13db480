/*
 * Job entry point that passes the "url" extra to UpdateCheck on a new thread and tells the
 * scheduler the job is still running.
 */
package app.peldator.kidwrite;

import android.app.job.JobService;

import app.speech.UpdateCheck;

/** 更新下載工作：從 extras 取出 url，交給背景執行緒處理。 */
public final class UpdateJob extends JobService {
    /**
     * Fixed ID that identifies this job to the scheduler.
     */
    public static final int JOB_ID = 7301;

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
            String url = params.getExtras().getString("url");
            // Returning false without a URL tells the scheduler the job is already finished.
            if (url == null) return false;
            new Thread(new UpdateCheck(this, params, url)::invoke).start();  // 背景執行緒處理，完成時由 UpdateCheck 結束工作
            // True keeps the job open until UpdateCheck calls jobFinished.
            return true;
    }
    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
            return true;  // 被系統中止時要求重排
    }
}
