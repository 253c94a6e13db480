/*
 * Drives RecordActivity with Device's fake cameras. Each test registers cameras and permissions,
 * opens the activity on a file URI in the cache folder, presses buttons by child index and
 * advances the main looper clock with idle. Together the tests fix which video size is chosen, the
 * preview fit and sensor orientation, lens order and the saved lens, the shortest clip and the
 * time limit, and the result codes for cancel, back, pause and failures.
 */
package app.peldator.kidwrite;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private static RecordActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RecordActivity.class).setData(Uri.fromFile(new File(app.getCacheDir(), "v.mp4")));
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        // An activity that gave up during setup, such as one with no camera, gets no surface
        // callbacks.
        if (!activity.isFinishing()) Device.surface(activity);
        return activity;
    }

    private static View button(RecordActivity activity, int index) {
        return activity.root.getChildAt(index);  // 2 record, 3 cancel, 4 switch lens
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs everything due in that span; idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void replaceCamera(int facing, Size... sizes) {
        // Removing the old entry first leaves the new facing and sizes as the only ones under id
        // 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).removeCamera("0");
        Device.camera("0", facing, sizes);
    }

    @Test
    public void sizeChoiceAndOrientation() {
        Device.grantCamera();
        Device.camera("0", LENS_FACING_BACK, new Size(3840, 2160), new Size(1280, 720), new Size(1920, 1080));
        RecordActivity activity = open();
        // Of 3840x2160, 1280x720 and 1920x1080, the test expects 1920x1080.
        assertEquals(new Size(1920, 1080), activity.videoSize);
        assertNotNull(activity.captureSession);
        // Back sensor at 90 with the display at 0: the frame is upright, 1080x1920 in a 1080x2340 root.
        assertEquals(90, activity.getSensorOrientation());
        activity.root.layout(0, 0, 1080, 2340);
        // 1920x1080 turned 90 degrees is 1080 wide and 1920 tall; at the root's width of 1080 the
        // height stays 1920, under the 2340 available.
        assertEquals(List.of(1080, 1920), List.of(activity.preview.getLayoutParams().width, activity.preview.getLayoutParams().height));

        // Expected picks: 1280x720 over the larger 1440x1080, 800x600 over 640x480, and nothing
        // when 3840x2160 is the only size, which ends the activity with RESULT_FIRST_USER.
        replaceCamera(LENS_FACING_BACK, new Size(960, 540), new Size(1280, 720), new Size(1440, 1080));
        assertEquals(new Size(1280, 720), open().videoSize);
        replaceCamera(LENS_FACING_BACK, new Size(640, 480), new Size(800, 600));
        assertEquals(new Size(800, 600), open().videoSize);
        replaceCamera(LENS_FACING_BACK, new Size(3840, 2160));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(open()).getResultCode());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        replaceCamera(LENS_FACING_BACK, new Size(1280, 720));
        // With the display at 270, the back lens gives (90 − 270 + 360) mod 360 = 180 and the
        // front lens (90 + 270) mod 360 = 0, the values expected here.
        assertEquals(180, open().getSensorOrientation());
        replaceCamera(LENS_FACING_FRONT, new Size(1280, 720));
        assertEquals(0, open().getSensorOrientation());
    }

    @Test
    public void lensOrderAndSwitching() {
        Device.grantCamera();
        Device.camera("0", LENS_FACING_FRONT, new Size(1280, 720));
        Device.camera("1", LENS_FACING_EXTERNAL, new Size(1280, 720));
        Device.camera("2", LENS_FACING_BACK, new Size(1280, 720));
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("cam", "0").commit();
        RecordActivity activity = open();
        // The back camera comes first and the front second; the external one is left out, and the
        // saved id 0 selects index 1.
        assertEquals(List.of("2", "0"), activity.cameraIds);
        assertEquals(1, activity.cameraIndex);
        assertEquals("0", activity.cameraDevice.getId());
        // Child 4 switches the lens; the switch completes after idle and is saved to the prefs.
        button(activity, 4).performClick();
        idle(0);
        assertEquals("2", activity.cameraDevice.getId());
        assertEquals("2", activity.getSharedPreferences("prefs", 0).getString("cam", null));

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).removeCamera("0");
        // With one lens left the switch button is hidden.
        assertEquals(View.GONE, open().flipBtn.getVisibility());
    }

    @Test
    public void tooShortAndTheTimeLimit() {
        Device.grantCamera();
        Device.camera("0", LENS_FACING_BACK, new Size(1280, 720));
        RecordActivity activity = open();
        button(activity, 2).performClick();
        // Recording has started after half a second; stopping now is too short, so a hint appears,
        // the activity stays and a new capture session exists after idle.
        idle(500);
        assertTrue(activity.recording);
        button(activity, 2).performClick();
        assertEquals("太短了，再錄一次", activity.hint.getText().toString());
        assertFalse(activity.isFinishing());
        idle(0);
        assertNotNull(activity.captureSession);

        button(activity, 2).performClick();
        idle(1500);
        // The limit is ten minutes in milliseconds; firing the info listener with code 800 ends
        // the clip and returns RESULT_OK with the clip's URI.
        assertEquals(600_000, shadowOf(activity.mediaRecorder).getMaxDuration());
        shadowOf(activity.mediaRecorder).getInfoListener().onInfo(activity.mediaRecorder, 800, 0);
        idle(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getIntent().getData(), shadowOf(activity).getResultIntent().getData());

        // Paused while recording: the clip is kept and the camera let go.
        activity = open();
        button(activity, 2).performClick();
        idle(1500);
        // Pausing mid-recording keeps the clip as a success and releases the camera.
        activity.onPause();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(activity.cameraDevice);
    }

    @Test
    public void cancelBackAndFailures() {
        // No camera at all.
        Device.grantCamera();
        // With the permission but no camera the activity gives up with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(open()).getResultCode());

        Device.camera("0", LENS_FACING_BACK, new Size(1280, 720));
        RecordActivity activity = open();
        button(activity, 3).performClick();
        // Cancel (child 3) returns RESULT_CANCELED; back only has to finish.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = open();
        // Reports the camera request as refused; the hint shows and the activity closes between
        // 1400 and 1500 ms later with RESULT_CANCELED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("需要相機權限才能錄影", activity.hint.getText().toString());
        idle(1400);
        assertFalse(activity.isFinishing());
        idle(100);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
