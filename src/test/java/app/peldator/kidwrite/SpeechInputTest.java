package app.peldator.kidwrite;

import static app.peldator.kidwrite.PageShadow.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import app.speech.SpeechRecognitionListener;
import stubs.SpeechServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {
    private SpeechServer server;

    @Before
    public void startServer() throws Exception {
        server = SpeechServer.start(0, null, 0, null);
        System.setProperty("kidwrite.server", server.base() + "/dl/token");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("kidwrite.server");
    }

    private static MainActivity launch(boolean micGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void installRecognizer() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.google.android.tts";
        info.serviceInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void systemRecognizerReachesThePage() {
        installRecognizer();
        MainActivity activity = launch(true);
        bridge(activity).listen();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("zh-TW", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("大"));
        recognizer.triggerOnResults(results("大人"));
        assertEquals(List.of("listening=1", "partial=大", "listening=0", "final=大人"), PageShadow.voices(activity));
        bridge(activity).stopListening();
        assertTrue(activity.speechToText.getCancelled());
    }

    @Test
    public void ownRecorderReachesThePageThroughTheServer() {
        Mic.play(0, 8, 1, 10, 0, 4, 1, 6);
        MainActivity activity = launch(true);
        bridge(activity).listen();
        PageShadow.settle();
        // 8 + 10 + 4 + 6 chunks, then 18 quiet ones end it: 46 chunks of 50 ms.
        assertEquals(List.of("listening=1", "listening=0", "listening=0", "final=聽到 2 段聲音，共 2.3 秒"),
                PageShadow.voices(activity));
        assertEquals(false, activity.listening);
    }

    @Test
    public void ownRecorderSilenceAndNoServer() {
        Mic.play();
        MainActivity activity = launch(true);
        bridge(activity).listen();
        PageShadow.settle();
        assertEquals(List.of("listening=1", "listening=0", "error=沒聽到，再按一次說說看"), PageShadow.voices(activity));

        server.stop();
        Mic.play(0, 8, 1, 4);
        bridge(activity).listen();
        PageShadow.settle();
        List<String> voices = PageShadow.voices(activity);
        assertEquals("listening=0", voices.get(voices.size() - 2));
        assertTrue(voices.get(voices.size() - 1), voices.get(voices.size() - 1).startsWith("error=語音辨識要連網路，請用打字（"));
    }

    @Test
    public void stopListeningCancelsTheOwnRecorderAndASecondListenWaits() throws Exception {
        Mic mic = Mic.slow();
        MainActivity activity = launch(true);
        bridge(activity).listen();
        assertTrue(mic.opened.await(5, TimeUnit.SECONDS));
        bridge(activity).listen();
        bridge(activity).stopListening();
        PageShadow.settle();
        assertEquals(List.of("listening=1", "listening=0", "error=沒聽到，再按一次說說看"), PageShadow.voices(activity));

        // Cleared at the end, so the next listen() starts again.
        Mic.play();
        bridge(activity).listen();
        PageShadow.settle();
        assertEquals(6, PageShadow.voices(activity).size());
    }

    @Test
    public void microphonePermission() {
        installRecognizer();
        MainActivity activity = launch(false);
        bridge(activity).listen();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(List.of("error=沒有麥克風權限，請用打字"), PageShadow.voices(activity));

        // A new screen, as the system answers one request at a time.
        activity = launch(false);
        bridge(activity).listen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals("zh-TW", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    }

    @Test
    public void recognizerMessages() {
        MainActivity activity = launch(true);
        SpeechRecognitionListener listener = new SpeechRecognitionListener(activity);
        for (int code : new int[]{2, 5, 7, 8, 9, 3}) listener.onError(code);
        listener.onResults(results(" "));
        listener.onResults(null);
        List<String> errors = new ArrayList<>();
        for (String voice : PageShadow.voices(activity)) {
            if (!voice.equals("listening=0")) errors.add(voice);
        }
        assertEquals(List.of("error=網路有問題，請用打字", "error=", "error=沒聽到，再按一次說說看", "error=忙碌中，再按一次",
                "error=需要麥克風權限", "error=語音辨識錯誤（3）", "error=沒聽清楚，再說一次", "error=沒聽清楚，再說一次"), errors);
    }
}
