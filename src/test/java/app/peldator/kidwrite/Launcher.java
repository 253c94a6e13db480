/*
 * Runs MainActivity once as a launcher would and prints what happened, for a person to read rather
 * than to assert. It builds the intent from system properties, sets the activity up, fakes the end
 * of the page load, waits with PageShadow.settle for background threads, then prints every script
 * sent to the page.
 */
package app.peldator.kidwrite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start (not part of mvn test; see the README): the launcher intent, with the
 * text extra or videoTest when given as -Dtext=... or -DvideoTest=FILE, then the page load, the
 * background work, and each onVoice call the page got.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("app.peldator.kidwrite", MainActivity.class.getName());
        if (System.getProperty("text") != null) intent.putExtra("text", System.getProperty("text"));
        if (System.getProperty("videoTest") != null) {
            // The video path becomes a file URI in the intent's data, with videoTest set to true.
            intent.putExtra("videoTest", true).setData(Uri.fromFile(new File(System.getProperty("videoTest"))));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String url = shadowOf(activity.web).getLastLoadedUrl();
        System.out.println("page loading: " + url);
        // Robolectric loads no page, so the finished callback is called by hand; text held until
        // the page is ready goes out here.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, url);
        System.out.println("page loaded");
        PageShadow.settle();
        for (String script : ((PageShadow) org.robolectric.shadow.api.Shadow.extract(activity.web)).scripts) {
            System.out.println(script);
        }
    }
}
