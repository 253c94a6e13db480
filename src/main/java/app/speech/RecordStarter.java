/*
 * Camera2 session callback for RecordActivity, used both for preview-only sessions (recorder null)
 * and for recording sessions. Once configured, it closes sessions that are no longer current, then
 * starts a repeating request on every surface, with continuous-video autofocus when the camera
 * lists it. For recording it then starts the MediaRecorder and marks the activity as recording. A
 * failure while recording releases the recorder, shows a hint and rebuilds a preview session; a
 * failure in preview mode calls failAndFinish.
 */
package app.speech;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.view.Surface;

import app.peldator.kidwrite.RecordActivity;

import java.util.List;

public final class RecordStarter extends CameraCaptureSession.StateCallback {
    public final RecordActivity activity;
    public final CameraDevice device;
    public final MediaRecorder recorder;      // 非 null＝錄影模式；null＝只預覽
    /**
     * Raw list whose elements are cast to Surface and each added as a request target.
     */
    public final List surfaces;
    public RecordStarter(RecordActivity activity,CameraDevice device,MediaRecorder recorder,List surfaces){ this.activity=activity;this.device=device;this.recorder=recorder;this.surfaces=surfaces; }
    @Override
    public final void onConfigured(CameraCaptureSession s) {
            // 相機或錄影器已被換掉：這個會話不再使用
            if (activity.cameraDevice != device || activity.mediaRecorder != recorder) {
                // Compares by identity with the activity's current camera and recorder; a session
                // built for replaced objects is closed and never stored.
                s.close();
                return;
            }
            activity.captureSession = s;
            CaptureRequest.Builder b;
            try {
                // TEMPLATE_RECORD for recording sessions, TEMPLATE_PREVIEW otherwise.
                b = device.createCaptureRequest(recorder != null ? CameraDevice.TEMPLATE_RECORD
                        : CameraDevice.TEMPLATE_PREVIEW);
                for (Object o : surfaces) b.addTarget((Surface) o);
                android.hardware.camera2.CameraCharacteristics ch =
                        activity.getCameraManager().getCameraCharacteristics(device.getId());
                // The autofocus mode is set only when CONTINUOUS_VIDEO appears in the list; a null
                // list or a missing mode leaves the template's default.
                int[] afModes = ch.get(android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                boolean hasContinuousAf = false;
                if (afModes != null) {
                    for (int mode : afModes) {
                        if (mode == android.hardware.camera2.CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                            hasContinuousAf = true;
                            break;
                        }
                    }
                }
                if (hasContinuousAf) {
                    b.set(CaptureRequest.CONTROL_AF_MODE,
                            android.hardware.camera2.CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            } catch (Exception e) {
                if (recorder != null) {
                    activity.releaseRecorder();
                    activity.hint.setText("\u958b\u59cb\u9304\u5f71\u5931\u6557\uff0c\u518d\u6309\u4e00\u6b21\u8a66\u8a66");
                    activity.createCaptureSession();   // 退回預覽
                } else {
                    activity.failAndFinish();
                }
                return;
            }
            try {
                // The recorder starts only after the repeating request is in place, and a throw
                // from either step goes to the same fallback.
                s.setRepeatingRequest(b.build(), null, activity.mainHandler);
                if (recorder != null) {
                    recorder.start();
                    activity.recording = true;
                    // elapsedRealtime is the base RecordTimer subtracts from to show elapsed time.
                    activity.recordStartTime = android.os.SystemClock.elapsedRealtime();
                    activity.setRecordingUi(true);
                    activity.mainHandler.post(activity.stopRunnable);
                }
            } catch (Exception e) {
                // Same fallback as the request-building failure above.
                if (recorder != null) {
                    activity.releaseRecorder();
                    activity.hint.setText("\u958b\u59cb\u9304\u5f71\u5931\u6557\uff0c\u518d\u6309\u4e00\u6b21\u8a66\u8a66");
                    activity.createCaptureSession();
                } else {
                    activity.failAndFinish();
                }
            }
    }
    @Override
    public final void onConfigureFailed(CameraCaptureSession s) {
            if (recorder != null) {
                // 錄影階段配置失敗：放掉錄影器，退回預覽
                activity.releaseRecorder();
                activity.hint.setText("\u958b\u59cb\u9304\u5f71\u5931\u6557\uff0c\u518d\u6309\u4e00\u6b21\u8a66\u8a66");
                activity.createCaptureSession();
            } else {
                // 連只預覽都配置失敗
                activity.failAndFinish();
            }
    }
}
