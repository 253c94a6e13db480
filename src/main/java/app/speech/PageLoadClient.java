/*
 * Runs once the WebView reports a page load finished, which can happen on every load. It delivers
 * optional starting text as a final result. When the intent asks for a video test, it uploads the
 * intent's data Uri on a background thread. It always starts ActivityTask kind 8 on a new thread.
 */
package app.speech;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.peldator.kidwrite.MainActivity;

public final class PageLoadClient extends WebViewClient {
    public PageLoadClient(String text, MainActivity mainActivity) {
        this.text = text;
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        String text = this.text;
        MainActivity mainActivity = this.activity;
        // Sending waits until the page has loaded, so its script can receive the result.
        if (text != null) {
            mainActivity.sendVoiceResult("final", text);
        }
        if (mainActivity.getIntent().getBooleanExtra("videoTest", false)) {
            Uri data = mainActivity.getIntent().getData();
            if (data != null) {
                mainActivity.lastVoiceText = "測試";
                mainActivity.sendVoiceResult("video", "0");
                // VideoTask kind 2 blocks while uploading, so it runs on its own thread, with "測試"
                // as the label.
                new Thread(new VideoTask(mainActivity, data, 2)).start();
            }
        }
        new Thread(new ActivityTask(mainActivity, 8)).start();
    }

    public final MainActivity activity;
    public final String text;
}
