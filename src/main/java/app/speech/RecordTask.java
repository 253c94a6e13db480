/*
 * Runs one of several actions, chosen by kind. Kinds 0 and 1 stop or cancel recording. Kind 2
 * performs the posted start of a recording: it opens the output file, builds a MediaRecorder and
 * starts the capture session. Any other kind schedules a pending app update as a JobScheduler job,
 * but only while the app is not visible, the screen is interactive and none of its services runs
 * in the foreground. Checked exceptions leave run unchecked.
 */
package app.speech;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.widget.TextView;

import app.peldator.kidwrite.RecordActivity;
import app.peldator.kidwrite.UpdateJob;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RecordTask implements Runnable {
    public final Context context;
    public final int kind;

    public RecordTask(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    ((RecordActivity) this.context).stopRecording();
                    break;
                case 1:
                    ((RecordActivity) this.context).cancelRecording();
                    break;
                case 2:
                    RecordActivity recordActivity = (RecordActivity) this.context;
                    // Cleared first, so every exit below, failures included, lets the next tap try
                    // again.
                    recordActivity.starting = false;
                    // Conditions are checked again because the camera may have closed or recording
                    // begun between the tap and this posted run.
                    if (!recordActivity.recording && recordActivity.mediaRecorder == null && recordActivity.cameraDevice != null) {
                        Uri data = recordActivity.getIntent().getData();
                        // The output Uri arrives as the intent's data; without it the screen fails
                        // and finishes.
                        if (data == null) {
                            recordActivity.failAndFinish();
                            break;
                        } else {
                            ParcelFileDescriptor fileDescriptor = null;
                            try {
                                // "rwt" opens for read and write and truncates old content. Any
                                // exception leaves the descriptor null, which the check below
                                // turns into failAndFinish.
                                fileDescriptor = recordActivity.getContentResolver().openFileDescriptor(data, "rwt");
                            } catch (Exception e) {
                            }

                            recordActivity.outputFd = fileDescriptor;
                            if (recordActivity.outputFd == null) {
                                recordActivity.failAndFinish();
                                break;
                            } else {
                                // createRecorder(true) is tried first, and createRecorder(false)
                                // only if it returns null.
                                MediaRecorder recorder = recordActivity.createRecorder(true);
                                if (recorder == null) {
                                    recorder = recordActivity.createRecorder(false);
                                }
                                recordActivity.mediaRecorder = recorder;
                                // When both attempts fail, the descriptor is closed and cleared,
                                // and the hint asks the user to try another lens. The screen stays
                                // open.
                                if (recorder == null) {
                                    ParcelFileDescriptor parcelFileDescriptor = recordActivity.outputFd;
                                    if (parcelFileDescriptor != null) {
                                        // An IOException from close leaves run unchecked through
                                        // sneakyThrow.
                                        parcelFileDescriptor.close();
                                    }
                                    recordActivity.outputFd = null;
                                    TextView textView = recordActivity.hint;
                                    if (textView == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("hint");
                                        throw null;
                                    }
                                    textView.setText("錄影開不起來，換個鏡頭試試");
                                    break;
                                } else {
                                    // mediaRecorder is set before the session is created.
                                    recordActivity.createCaptureSession();
                                    break;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                default:
                    Context context = this.context;
                    // updateUrl is shared static state; null means no update is pending, and
                    // nothing happens.
                    String url = AppUtils.updateUrl;
                    if (url != null) {
                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(runningAppProcessInfo);
                        // Importance above 200 (IMPORTANCE_VISIBLE) means the app is not visible
                        // to the user. A foreground app, at 100, skips scheduling.
                        if (runningAppProcessInfo.importance > 200) {
                            // The update is also held back while the screen is off or not
                            // interactive.
                            if (context.getSystemService(PowerManager.class).isInteractive()) {
                                List<ActivityManager.RunningServiceInfo> runningServices = context.getSystemService(ActivityManager.class).getRunningServices(50);
                                Intrinsics.checkNotNullExpressionValue(runningServices, "getRunningServices(...)");
                                if (runningServices.isEmpty()) {
                                    // Cleared before scheduling, so later runs do not schedule the
                                    // same update again.
                                    AppUtils.updateUrl = null;
                                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                                    // The fixed UpdateJob.JOB_ID means a new schedule replaces any
                                    // pending job with that id.
                                    JobInfo.Builder builder = new JobInfo.Builder(UpdateJob.JOB_ID, new ComponentName(context, UpdateJob.class));
                                    PersistableBundle persistableBundle = new PersistableBundle();
                                    persistableBundle.putString("url", url);
                                    // Network type 1 is NETWORK_TYPE_ANY. The job receives the url
                                    // through its extras under "url".
                                    jobScheduler.schedule(builder.setRequiredNetworkType(1).setExtras(persistableBundle).build());
                                } else {
                                    // skip while one of this app's services runs in the foreground
                                    for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                                        if (Intrinsics.areEqual(runningServiceInfo.service.getPackageName(), context.getPackageName()) && runningServiceInfo.foreground) {
                                            // Returning leaves updateUrl set, so a later run can
                                            // try again.
                                            return;
                                        }
                                    }
                                    // No foreground service of this package was found, so
                                    // scheduling goes ahead as in the empty-list branch.
                                    AppUtils.updateUrl = null;
                                    JobScheduler jobScheduler2 = context.getSystemService(JobScheduler.class);
                                    JobInfo.Builder builder2 = new JobInfo.Builder(UpdateJob.JOB_ID, new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(1);
                                    PersistableBundle persistableBundle2 = new PersistableBundle();
                                    persistableBundle2.putString("url", url);
                                    jobScheduler2.schedule(builder2.setExtras(persistableBundle2).build());
                                }
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as from close()) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
