/*
 * Stops recording when MediaRecorder reports code 800, MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
 * Other info codes are ignored.
 */
package app.speech;

import android.media.MediaRecorder;

import app.peldator.kidwrite.RecordActivity;

public final class RecordInfoListener implements MediaRecorder.OnInfoListener {
    public final RecordActivity activity;

    public RecordInfoListener(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    @Override
    public final void onInfo(MediaRecorder mediaRecorder, int i, int i2) {
        if (i == 800) {
            RecordActivity recordActivity = this.activity;
            // Posting runs stopRecording on mainHandler's thread instead of the recorder's
            // callback thread.
            recordActivity.mainHandler.post(new RecordTask(recordActivity, 0));
            return;
        }
    }
}
