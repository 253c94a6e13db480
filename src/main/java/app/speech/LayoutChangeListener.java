/*
 * Links layout events to RecordActivity: it ignores the old and new bounds it receives and asks
 * the activity to recompute the preview size each time layout reports a change.
 */
package app.speech;

import android.view.View;

import app.peldator.kidwrite.RecordActivity;

/**
 * Fits the preview to the root again whenever the root is laid out, e.g. after a rotation.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final RecordActivity activity;

    public LayoutChangeListener(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.activity.updatePreviewSize();
    }
}
