/*
 * Ties the camera to the preview surface's lifecycle. Creation marks the surface ready and opens
 * the camera if the activity is resumed. Each size change records pendingSize. Destruction clears
 * both and closes the camera. Together with CameraStateCallback.onOpened, whichever of camera or
 * surface size arrives last starts the capture session.
 */
package app.speech;

import android.util.Size;
import android.view.SurfaceHolder;

import app.peldator.kidwrite.RecordActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RecordSurfaceCallback implements SurfaceHolder.Callback {
    public RecordSurfaceCallback(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    public final RecordActivity activity;

    @Override
    public final void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(h, "h");
        this.activity.pendingSize = new Size(width, height);
        RecordActivity recordActivity = this.activity;
        // A session starts only once: with a camera open, no session yet, and the surface at
        // videoSize. A surface at 1280x720 against a 1920x1080 videoSize waits for a later change.
        if (recordActivity.cameraDevice != null && recordActivity.captureSession == null && Intrinsics.areEqual(recordActivity.pendingSize, recordActivity.videoSize)) {
            recordActivity.createCaptureSession();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder h) {
        Intrinsics.checkNotNullParameter(h, "h");
        this.activity.cameraReady = true;
        RecordActivity recordActivity = this.activity;
        if (recordActivity.resumed) {
            recordActivity.openCamera2();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder h) {
        Intrinsics.checkNotNullParameter(h, "h");
        this.activity.cameraReady = false;
        RecordActivity recordActivity = this.activity;
        recordActivity.pendingSize = null;
        // Closing here keeps the camera from outputting to a surface that no longer exists.
        recordActivity.closeCamera();
    }
}
