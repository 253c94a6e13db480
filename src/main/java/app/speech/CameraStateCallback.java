/*
 * Keeps RecordActivity.cameraDevice in step with the opened device. A disconnect or error closes
 * the device and clears the field only if it still holds that device. An open is kept only while
 * the activity is resumed and its surface exists. The capture session starts here only if the
 * surface size already matches the video size.
 */
package app.speech;

import android.hardware.camera2.CameraDevice;

import app.peldator.kidwrite.RecordActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public CameraStateCallback(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    public final RecordActivity activity;

    @Override
    public final void onDisconnected(CameraDevice camera) {
        Intrinsics.checkNotNullParameter(camera, "c");
        camera.close();
        RecordActivity recordActivity = this.activity;
        if (recordActivity.cameraDevice == camera) {
            recordActivity.cameraDevice = null;
        }
    }

    @Override
    public final void onError(CameraDevice camera, int i) {
        Intrinsics.checkNotNullParameter(camera, "c");
        camera.close();
        RecordActivity recordActivity = this.activity;
        if (recordActivity.cameraDevice == camera) {
            recordActivity.cameraDevice = null;
        }
        // An error outside a recording ends the screen through failAndFinish. During a recording
        // the activity stays open.
        if (!recordActivity.recording) {
            recordActivity.failAndFinish();
        }
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        Intrinsics.checkNotNullParameter(camera, "c");
        RecordActivity recordActivity = this.activity;
        // If the activity paused or the surface was destroyed while the open was pending, the
        // device is closed at once rather than leaked.
        if (recordActivity.resumed && recordActivity.cameraReady) {
            recordActivity.cameraDevice = camera;
            // On a size mismatch the device stays stored, and RecordSurfaceCallback.surfaceChanged
            // starts the session once a matching size arrives.
            if (Intrinsics.areEqual(recordActivity.pendingSize, recordActivity.videoSize)) {
                recordActivity.createCaptureSession();
                return;
            }
            return;
        }
        camera.close();
    }
}
