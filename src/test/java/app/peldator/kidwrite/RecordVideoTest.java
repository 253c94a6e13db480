package app.peldator.kidwrite;

import static app.peldator.kidwrite.PageShadow.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import stubs.SpeechServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
    private SpeechServer server;

    @Before
    public void startServer() throws Exception {
        server = SpeechServer.start(0, null, 0, null);
        System.setProperty("kidwrite.server", server.base());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("kidwrite.server");
    }

    @Test
    public void recordFromThePageToTheServer() throws Exception {
        Device.mediaStore();
        Device.grantCamera();
        Device.camera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), new Size(1280, 720));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).recordVideo("大人");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);

        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        Device.surface(record);
        ((android.view.ViewGroup) record.root).getChildAt(2).performClick();
        assertEquals("準備中…", record.hint.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(record.hint.getText().toString(), record.hint.getText().toString().startsWith("● 錄影中 0:02"));
        byte[] video = new byte[200_000];
        try (OutputStream out = record.getContentResolver().openOutputStream(started.intent.getData())) {
            out.write(video);  // what the recorder wrote
        }
        ((android.view.ViewGroup) record.root).getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());

        shadowOf(main).receiveResult(started.intent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        PageShadow.settle();
        List<String> voices = PageShadow.voices(main);
        assertEquals("video=0", voices.get(0));
        assertEquals(List.of("video=100", "video=done"), voices.subList(voices.size() - 2, voices.size()));
        assertEquals(video.length, Files.size(server.videos.resolve("video-1.mp4")));
        assertEquals("大人", Files.readString(server.videos.resolve("video-1.txt")));
    }

    private static Intent startRecording(MainActivity main) {
        bridge(main).recordVideo("大");
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void write(MainActivity main, Uri uri, int bytes) throws Exception {
        try (OutputStream out = main.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[bytes]);
        }
    }

    private static String last(MainActivity main) {
        List<String> voices = PageShadow.voices(main);
        return voices.get(voices.size() - 1);
    }

    @Test
    public void resultBranches() throws Exception {
        Device.mediaStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancelled: the unused entry is deleted.
        Intent record = startRecording(main);
        shadowOf(main).receiveResult(record, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("video=cancel"), PageShadow.voices(main));
        assertThrows(FileNotFoundException.class, () -> main.getContentResolver().openFileDescriptor(record.getData(), "r"));

        // The recording screen failed: the system camera app, on a fresh entry that it fills.
        Intent failed = startRecording(main);
        shadowOf(main).receiveResult(failed, Activity.RESULT_FIRST_USER, null);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertEquals(7, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertNotEquals(failed.getData(), output);
        assertThrows(FileNotFoundException.class, () -> main.getContentResolver().openFileDescriptor(failed.getData(), "r"));
        write(main, output, 1000);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        PageShadow.settle();
        assertEquals("video=done", last(main));
        assertEquals(1000, Files.size(server.videos.resolve("video-1.mp4")));

        // No camera app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).receiveResult(startRecording(main), Activity.RESULT_FIRST_USER, null);
        assertEquals("video=error:這台平板找不到相機 App", last(main));

        // The upload fails.
        server.stop();
        Intent kept = startRecording(main);
        write(main, kept.getData(), 1000);
        shadowOf(main).receiveResult(kept, Activity.RESULT_OK, new Intent().setData(kept.getData()));
        PageShadow.settle();
        assertTrue(last(main), last(main).matches("video=error:上傳失敗（.+），可以再錄一次"));
    }

    @Test
    public void videoTestStartUploadsTheGivenFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "given.mp4");
        Files.write(file.toPath(), new byte[3000]);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("videoTest", true).setData(Uri.fromFile(file));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(main.web).getWebViewClient().onPageFinished(main.web, "file:///android_asset/web/index.html");
        PageShadow.settle();
        assertEquals(List.of("video=0", "video=100", "video=done"), PageShadow.voices(main));
        assertEquals(3000, Files.size(server.videos.resolve("video-1.mp4")));
        assertEquals("測試", Files.readString(server.videos.resolve("video-1.txt")));
    }
}
