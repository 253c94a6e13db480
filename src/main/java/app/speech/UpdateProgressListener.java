package app.speech;

import app.peldator.kidwrite.UpdateJob;

import callbacks.ProgressCallback;

public final class UpdateProgressListener implements ProgressCallback {
    /**
     * Reported progress values are ignored and nothing is forwarded.
     */
    @Override
    public final void onProgress(Integer i) {
        int i2 = UpdateJob.JOB_ID;
    }
}
