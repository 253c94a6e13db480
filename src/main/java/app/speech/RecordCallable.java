/*
 * Supplies RecordActivity's lazy values and button actions through kind. Kind 0 returns the
 * CameraManager, kind 1 the private "record" preferences (mode 0), and kind 2 cancels a recording.
 * Any other kind switches to the next camera.
 */
package app.speech;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;

import app.peldator.kidwrite.RecordActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RecordCallable implements Function0<Object> {
    public RecordCallable(RecordActivity recordActivity, int i) {
        this.kind = i;
        this.activity = recordActivity;
    }

    public final RecordActivity activity;
    public final int kind;

    @Override
    public final Object invoke() {
        RecordActivity recordActivity = this.activity;
        switch (this.kind) {
            case 0:
                return recordActivity.getSystemService(CameraManager.class);
            case 1:
                return recordActivity.getSharedPreferences("record", 0);
            case 2:
                recordActivity.cancelRecording();
                return Unit.INSTANCE;
            default:
                // Switching is ignored while recording or when fewer than two cameras exist.
                if (!recordActivity.recording && recordActivity.cameraIds.size() >= 2) {
                    // The current device is closed first, so only one camera is open while the
                    // next is opened.
                    recordActivity.closeCamera();
                    // The index wraps around: with 3 cameras and index 2, (2 + 1) % 3 = 0 returns
                    // to the first camera.
                    recordActivity.cameraIndex = (recordActivity.cameraIndex + 1) % recordActivity.cameraIds.size();
                    ((SharedPreferences) recordActivity.prefsProvider.getValue())
                            .edit()
                            .putString("cam", (String) recordActivity.cameraIds.get(recordActivity.cameraIndex))
                            .apply();
                    recordActivity.openCamera2();
                }
                return Unit.INSTANCE;
        }
    }
}
