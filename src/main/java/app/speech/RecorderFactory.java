/*
 * Two static helpers. One builds a MediaRecorder bound to the activity's context. The other marks
 * an install session as needing no user action (2, USER_ACTION_NOT_REQUIRED).
 */
package app.speech;

import android.content.pm.PackageInstaller;
import android.media.MediaRecorder;

import app.peldator.kidwrite.RecordActivity;

public abstract class RecorderFactory {
    public static MediaRecorder createMediaRecorder(RecordActivity recordActivity) {
        return new MediaRecorder(recordActivity);
    }

    public static void configureSessionParams(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(2);
    }
}
