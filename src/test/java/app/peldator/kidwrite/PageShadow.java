/*
 * Swaps in a WebView shadow that shows tests the whole conversation with the page: each script the
 * app evaluates is kept, the object registered under the name Android can be fetched, recorded
 * onVoice calls turn back into key=value strings, and settle keeps the main looper running until
 * background threads end.
 */
package app.peldator.kidwrite;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: keeps every script the app sends to the page (Robolectric keeps only the last),
 * and waits for the app's background threads. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Every script is kept in the order sent, then handed to the normal shadow.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static app.speech.JsBridge bridge(MainActivity activity) {
        return (app.speech.JsBridge) Shadow.<PageShadow>extract(activity.web).getJavascriptInterface("Android");
    }

    /** The page's onVoice calls so far, each as "key=value". */
    public static List<String> voices(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (String script : ((PageShadow) Shadow.extract(activity.web)).scripts) {
            String call = "window.onVoice(";
            int at = script.indexOf(call);
            try {
                // Assumes every recorded script is one window.onVoice call ending in ')': the text
                // between the brackets is parsed as a JSON array, so window.onVoice("final","大人")
                // gives final=大人.
                JSONArray args = new JSONArray("[" + script.substring(at + call.length(), script.length() - 1) + "]");
                out.add(args.getString(0) + "=" + args.getString(1));
            } catch (JSONException e) {
                // A script that does not parse fails the test with the script as the message.
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /**
     * Runs the main looper until the app's own background threads (unnamed "Thread-N") have ended
     * and nothing is left to run.
     */
    public static void settle() {
        org.robolectric.shadows.ShadowLooper main = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // Gives up after 20 seconds, polling every 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            main.idle();
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only alive, non-daemon threads with the default Thread-N name count; named or
                // daemon threads are ignored.
                running |= t.isAlive() && !t.isDaemon() && t.getName().startsWith("Thread-");
            }
            if (!running) {
                // One more idle runs what the last thread posted just before it ended.
                main.idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not end");
    }
}
