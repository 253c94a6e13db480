/*
 * Routes clicks on the record screen. Kind 0 toggles recording on RecordActivity. Other kinds call
 * a Function0 target such as RecordCallable.
 */
package app.speech;

import android.view.View;
import android.widget.TextView;

import app.peldator.kidwrite.RecordActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 is the record button. Other kinds invoke target as a Function0, so target must implement
 * it.
 */
public final class RecordClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public RecordClickListener(int i, Object recordActivity) {
        this.kind = i;
        this.target = recordActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                RecordActivity recordActivity = (RecordActivity) this.target;
                // A tap while recording stops it. A tap while idle starts only if no recorder
                // exists, a camera is open and no start is pending.
                if (recordActivity.recording) {
                    recordActivity.stopRecording();
                } else if (!recordActivity.recording && recordActivity.mediaRecorder == null && recordActivity.cameraDevice != null && !recordActivity.starting) {
                    // The starting flag blocks a second tap from queuing another start. RecordTask
                    // kind 2 clears it when it runs.
                    recordActivity.starting = true;
                    TextView hint = recordActivity.hint;
                    if (hint == null) {
                        // An unset lateinit hint throws UninitializedPropertyAccessException here.
                        Intrinsics.throwUninitializedPropertyAccessException("hint");
                        throw null;
                    }
                    hint.setText("準備中…");
                    // The recorder setup is deferred to a later main-thread message, after this
                    // click handler has returned.
                    recordActivity.mainHandler.post(new RecordTask(recordActivity, 2));
                    break;
                }
                break;
            }
            default: {
                ((Function0<?>) this.target).invoke();
                break;
            }
        }
    }
}
