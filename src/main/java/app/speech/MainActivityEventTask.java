/*
 * Carries one text value to the activity's UI thread, where kind picks the action. Kind 0 reports
 * a finished recognition result. Kind 1 opens RecordActivity to record a video into a fresh Uri.
 * Kind 2 speaks the text. Any other kind forwards it as an update event.
 */
package app.speech;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.peldator.kidwrite.MainActivity;
import app.peldator.kidwrite.RecordActivity;

import java.io.File;

import kotlin.text.StringsKt;

public final class MainActivityEventTask implements Runnable {
    @Override
    public final void run() {
        String text = this.text;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.sendVoiceResult("listening", "0");
                // Listening is switched off first, then a blank or whitespace-only text becomes an
                // error with a retry prompt instead of an empty final result.
                if (StringsKt.isBlank(text)) {
                    activity.sendVoiceResult("error", "沒聽到，再按一次說說看");
                    break;
                } else {
                    activity.sendVoiceResult("final", text);
                    break;
                }
            case 1:
                // The text is kept so a later upload can label the video with it; VideoTask passes
                // lastVoiceText to uploadVideo.
                activity.lastVoiceText = text;
                Uri uri = activity.createVideoUri();
                activity.videoUri = uri;
                // When createVideoUri gives nothing, the fallback is a file named kidwrite_ plus
                // the current milliseconds and .mp4, in the app's external Movies directory.
                if (uri == null) {
                    uri = Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kidwrite_" + System.currentTimeMillis() + ".mp4"));
                    activity.videoUri = uri;
                }
                Intent intent = new Intent(activity, RecordActivity.class).setData(uri);
                // RecordActivity writes into the Uri set as its data, and the result returns
                // through onActivityResult under recordRequestCode.
                activity.startActivityForResult(intent, activity.recordRequestCode);
                break;
            case 2:
                activity.speak(text);
                break;
            default:
                activity.sendVoiceResult("update", text);
                break;
        }
    }

    public final MainActivity activity;
    public final int kind;
    public final String text;

    public MainActivityEventTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.text = str;
    }
}
