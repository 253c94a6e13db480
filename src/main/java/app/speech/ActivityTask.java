/*
 * Carries one unit of MainActivity work chosen by kind, and run dispatches on it. Background kinds
 * never touch views themselves: they post results back through runOnUiThread as a
 * MainActivityEventTask or VideoTask. The version check stores the APK URL it finds in
 * AppUtils.updateUrl, which the install kind later reads, so a check must have found an update
 * before an install is asked for.
 */
package app.speech;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.speech.SpeechRecognizer;

import app.peldator.kidwrite.MainActivity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import kotlin.text.Charsets;

/**
 * kind 0 records and transcribes speech, 5 installs the pending update and 8 checks for one; these
 * run on their own thread. The others run on the UI thread: 1 reports the finished upload, 2 and 3
 * set listening on and off, 4 starts voice input and 6 stops it.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the branch in run; any value without its own case, not only 8, runs the version
     * check.
     */
    public final int kind;

    public ActivityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                try {
                    // Blocks until transcription ends, with two MainActivityCallback objects
                    // passed in for use while it runs; the text then reaches the UI thread as
                    // event 0.
                    String text = activity.speechToText.transcribe(new MainActivityCallback(activity, 1), new MainActivityCallback(activity, 2));
                    activity.runOnUiThread(new MainActivityEventTask(activity, text, 0));
                } catch (Exception e) {
                    // Any failure goes to the UI thread as a VideoTask of kind 1 instead of the
                    // text.
                    activity.runOnUiThread(new VideoTask(activity, e, 1));
                } finally {
                    // Cleared whatever the outcome, so the next listen() can start a thread.
                    activity.listening = false;
                }
                break;
            case 1:
                activity.sendVoiceResult("video", "done");
                break;
            case 2:
                activity.sendVoiceResult("listening", "1");
                break;
            case 3:
                activity.sendVoiceResult("listening", "0");
                break;
            case 4:
                activity.startVoiceInput();
                break;
            case 5:
                try {
                    // Uses the URL stored by the version check; download and install both run on
                    // this thread, and progress goes to a MainActivityCallback of kind 1.
                    AppUtils.downloadInBackground(activity.getApplicationContext(), AppUtils.updateUrl, new MainActivityCallback(activity, 1));
                } catch (Exception e) {
                    // Failures use event kind 3, the same kind that carries a new version name,
                    // with the message prefixed by error:.
                    activity.runOnUiThread(new MainActivityEventTask(activity, "error:" + e.getMessage(), 3));
                }
                break;
            case 6:
                SpeechRecognizer recognizer = activity.recognizer;
                // The recognizer may not exist yet; the cancel flag on speechToText is set either
                // way.
                if (recognizer != null) {
                    recognizer.stopListening();
                }
                activity.speechToText.setCancelled(true);
                break;
            default:
                // Asks the server for its newest version; no answer leaves everything as it is.
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(AppUtils.serverBase() + "/version").openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Any status but 200 ends the check without a word.
                    if (conn.getResponseCode() != 200) return;
                    JSONObject latest;
                    try (Reader reader = new InputStreamReader(conn.getInputStream(), Charsets.UTF_8)) {
                        latest = new JSONObject(AppUtils.readText(reader));
                    }
                    Context ctx = activity.getApplicationContext();
                    PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    // getLongVersionCode exists only from API 28 (P); older systems give the int
                    // versionCode.
                    long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                    // Only a strictly newer code counts: 12 on the server against 11 installed
                    // offers the update, 11 against 11 does nothing. A missing key throws
                    // JSONException, swallowed below.
                    if (latest.getLong("versionCode") > installed) {
                        // Stored before the event is posted, so once the UI shows the version name
                        // the URL that kind 5 downloads is already set.
                        AppUtils.updateUrl = latest.getString("url");
                        activity.runOnUiThread(new MainActivityEventTask(activity, latest.getString("versionName"), 3));
                    }
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
