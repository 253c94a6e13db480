/*
 * Starts MainActivity under Robolectric and checks what it does toward its page, through
 * PageShadow and platform shadows. The tests cover the launcher intent, the page URL and the
 * hand-over of a text extra, the background colour in each orientation, stroke lookups through the
 * Android bridge and read-aloud through TextToSpeech. Each test builds its own activity with
 * launch.
 */
package app.peldator.kidwrite;

import static app.peldator.kidwrite.PageShadow.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;


import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The start, the page's bridge for stroke data and read-aloud. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so the page has been asked to
        // load by the time this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherOpensThePageWithTheBridgeAndHandsOnTheText() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("text", "大人");
        // The launcher intent must resolve to MainActivity within this package.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(launch).setPackage("app.peldator.kidwrite"), 0).activityInfo.name);
        MainActivity activity = launch(launch);
        assertEquals("file:///android_asset/web/index.html", shadowOf(activity.web).getLastLoadedUrl());
        // No onVoice call goes out before the page reports it has loaded; the text extra arrives
        // only after that.
        assertTrue(PageShadow.voices(activity).isEmpty());
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, "file:///android_asset/web/index.html");
        assertEquals(List.of("final=大人"), PageShadow.voices(activity));
    }

    @Test
    public void landscapeAndPortraitColours() {
        RuntimeEnvironment.setQualifiers("land");
        MainActivity activity = launch(null);
        assertEquals(-1812, ((ColorDrawable) activity.root.getBackground()).getColor());
        RuntimeEnvironment.setQualifiers("port");
        // onConfigurationChanged must apply the background again, or the landscape colour would
        // remain.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(-19129, ((ColorDrawable) activity.root.getBackground()).getColor());
    }

    @Test
    public void loadStroke() throws Exception {
        MainActivity activity = launch(null);
        try (InputStream in = activity.getAssets().open("strokes/5927.json")) {
            // A valid code returns the asset file's text unchanged.
            assertEquals(new String(in.readAllBytes(), "UTF-8"), bridge(activity).loadStroke("5927"));
        }
        // Each of these returns an empty string: uppercase hex, three and seven characters, a
        // relative path out of the strokes folder, and 4e01.
        for (String bad : new String[]{"4E00", "4e0", "4e0000a", "../web/index", "4e01"}) {
            assertEquals(bad, "", bridge(activity).loadStroke(bad));
        }
    }

    @Test
    public void speakWaitsForTheEngineAndKeepsTheLatestText() {
        MainActivity activity = launch(null);
        // Both calls come before the engine is ready; once init succeeds only the second is
        // spoken, so earlier text is replaced, not queued.
        bridge(activity).speak("一");
        bridge(activity).speak("人");
        assertFalse(bridge(activity).ttsOk());
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(bridge(activity).ttsOk());
        assertEquals(List.of("人"), tts.getSpokenTextList());
        assertEquals(Locale.CHINESE, tts.getCurrentLanguage());
        bridge(activity).speak("大");
        assertEquals("大", tts.getLastSpokenText());

        // The first activity got Locale.CHINESE; with Taiwan offered by the engine, the second one
        // takes Locale.TAIWAN.
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN);
        MainActivity second = launch(null);
        shadowOf(second.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.TAIWAN, shadowOf(second.tts).getCurrentLanguage());
    }
}
