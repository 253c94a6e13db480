/*
 * Sends one number to the page as text on the UI thread. Kind 0 uses the "video" key and any other
 * kind "updating"; value 57 with kind 0 sends ("video", "57"). MainActivityCallback creates these
 * and posts them with runOnUiThread.
 */
package app.speech;

import app.peldator.kidwrite.MainActivity;

public final class VideoProgressTask implements Runnable {
    public final MainActivity activity;
    public final int value;

    public VideoProgressTask(MainActivity mainActivity, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.value = i;
    }

    public final int kind;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int i = this.value;
        switch (this.kind) {
            case 0:
                activity.sendVoiceResult("video", String.valueOf(i));
                break;
            default:
                activity.sendVoiceResult("updating", String.valueOf(i));
                break;
        }
    }
}
