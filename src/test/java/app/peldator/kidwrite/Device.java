/*
 * Fakes the hardware and storage RecordActivity needs under Robolectric. Tests grant the
 * permissions and register cameras with their facing and output sizes before the activity is
 * built, then drive the preview holder's callbacks once it exists; MediaStore can be swapped for a
 * provider that keeps each entry as a plain cache file.
 */
package app.peldator.kidwrite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Test helper: the device's part of recording (cameras, the preview surface, MediaStore). */
public final class Device {
    private Device() {
    }

    public static void grantCamera() {
        // Grants the microphone along with the camera, since recording needs both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public static void camera(String id, int facing, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Every fake sensor sits at 90 degrees, so orientation tests vary only the display
        // rotation and the lens facing.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // The sizes become the camera's output sizes in the order given.
        for (Size size : sizes) map.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Tests that change a camera remove the old id first, as replaceCamera does.
        shadowOf(manager).addCamera(id, c);
    }

    /** The preview surface is created, the camera opens, and the surface takes the chosen size. */
    public static void surface(RecordActivity activity) {
        SurfaceHolder holder = activity.preview.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(activity.preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            // Idling between the callbacks runs the work surfaceCreated queued; the following
            // surfaceChanged relies on videoSize being set by then.
            shadowOf(Looper.getMainLooper()).idle();
            cb.surfaceChanged(holder, 0, activity.videoSize.getWidth(), activity.videoSize.getHeight());
        }
        // A last idle runs whatever surfaceChanged queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void mediaStore() {
        // Puts Media behind the MediaStore authority for the running test.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** MediaStore's part: each inserted entry is a file in the cache folder. */
    public static final class Media extends ContentProvider {
        /**
         * Last entry number handed out; the first insert gets 1.
         */
        private int next;

        private File file(Uri uri) {
            // Only the last path segment names the file, so an entry URI maps to cacheDir/media-N
            // whatever the rest of its path.
            return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri entry = Uri.withAppendedPath(uri, String.valueOf(++next));
            try {
                // Example: the first insert returns the collection URI plus /1 and creates
                // media-1; if that file exists or cannot be made, null stands for a failed insert.
                return file(entry).createNewFile() ? entry : null;
            } catch (java.io.IOException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only entries that insert created can be opened; the mode is parsed as given, so
            // writes work.
            if (!file(uri).exists()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // One row when the file was removed, zero otherwise.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
