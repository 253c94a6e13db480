/*
 * Carries a payload whose type depends on kind. Kinds 0 and 1 take an Exception and show its
 * message as an upload failure or a recognition network error. Any other kind takes a video Uri
 * and uploads it on the calling thread.
 */
package app.speech;

import android.net.Uri;

import app.peldator.kidwrite.MainActivity;

public final class VideoTask implements Runnable {
    public final MainActivity activity;
    public final Object payload;

    public VideoTask(MainActivity mainActivity, Object obj, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.payload = obj;
    }

    public final int kind;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                activity.sendVoiceResult("video", "error:上傳失敗（" + ((Exception) payload).getMessage() + "），可以再錄一次");
                break;
            case 1:
                activity.sendVoiceResult("listening", "0");
                // listening "0" goes first, so the page leaves its listening state before showing
                // the error.
                activity.sendVoiceResult("error", "語音辨識要連網路，請用打字（" + ((Exception) payload).getMessage() + "）");
                break;
            default:
                Uri uri = (Uri) payload;
                try {
                    // The upload blocks, so this kind runs on a background thread. Progress
                    // arrives through MainActivityCallback kind 0 as "video" events, and the label
                    // is the last recognized text.
                    AppUtils.uploadVideo(activity, uri, activity.lastVoiceText, new MainActivityCallback(activity, 0));
                    activity.runOnUiThread(new ActivityTask(activity, 1));
                } catch (Exception e) {
                    // A failure comes back into this class as kind 0 on the UI thread.
                    activity.runOnUiThread(new VideoTask(activity, e, 0));
                }
                break;
        }
    }
}
