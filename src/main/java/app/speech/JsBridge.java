/*
 * Exposes a JavaScript API to the WebView page. WebView invokes these methods on a background
 * thread, so each action that touches the activity is posted to the UI thread as an ActivityTask
 * or MainActivityEventTask of a fixed kind. ttsOk reads a flag directly. loadStroke reads an asset
 * synchronously and returns its text, or an empty string on any failure. installUpdate runs its
 * task on a fresh thread.
 */
package app.speech;

import android.webkit.JavascriptInterface;

import app.peldator.kidwrite.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void listen() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new ActivityTask(activity, 4));
    }

    @JavascriptInterface
    public final void stopListening() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new ActivityTask(activity, 6));
    }

    @JavascriptInterface
    public final void speak(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityEventTask(activity, text, 2));
    }

    @JavascriptInterface
    public final boolean ttsOk() {
        return this.activity.ttsReady;
    }

    @JavascriptInterface
    public final void recordVideo(String chars) {
        Intrinsics.checkNotNullParameter(chars, "chars");
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityEventTask(activity, chars, 1));
    }

    @JavascriptInterface
    public final String loadStroke(String hex) {
        Intrinsics.checkNotNullParameter(hex, "hex");
        // matches() must cover the whole string, so only 4 to 6 lowercase hex digits pass. For
        // example, "4e00" reads strokes/4e00.json, while "4E00" or any string containing "/"
        // returns "" before a path is built.
        if (!Pattern.compile("[0-9a-f]{4,6}").matcher(hex).matches()) {
            return "";
        }
        BufferedReader bufferedReader;
        try {
            InputStream inputStreamOpen = activity.getAssets().open("strokes/" + hex + ".json");
            Intrinsics.checkNotNullExpressionValue(inputStreamOpen, "open(...)");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, Charsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader, 8192);
        } catch (Exception unused) {
            return "";
        }
        try {
            String text;
            try {
                text = AppUtils.readText(bufferedReader);
            } catch (Throwable th) {
                // close with the failure as cause, then pass it on
                AppUtils.closeQuietly(bufferedReader, th);
                throw th;
            }
            AppUtils.closeQuietly(bufferedReader, null);
            return text;
        } catch (Exception unused) {
            return "";
        }
    }

    @JavascriptInterface
    public final void installUpdate() {
        // Runs on its own thread instead of runOnUiThread, which keeps this work off both the
        // bridge thread and the UI thread.
        new Thread(new ActivityTask(this.activity, 5)).start();
    }
}
