/*
 * Adapts Kotlin function callbacks onto the activity's UI thread, whichever thread calls them.
 * invoke(Integer) wraps a progress number in a VideoProgressTask: kind 0 sends it as a video event
 * and other kinds as an updating event. invoke() posts ActivityTask kind 2 for kind 1 and kind 3
 * otherwise.
 */
package app.speech;

import app.peldator.kidwrite.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One class serves several callbacks, and kind picks the behaviour for both invoke methods.
 */
public final class MainActivityCallback implements Function1<Integer, Unit>, Function0<Unit> {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Unit invoke(Integer num) {
        MainActivity activity = this.activity;
        // Unboxing means a null argument throws NullPointerException here.
        int intValue = num;
        switch (this.kind) {
            case 0:
                // VideoTask passes kind 0 to uploadVideo, so a progress value of 42 reaches the
                // page as ("video", "42").
                activity.runOnUiThread(new VideoProgressTask(activity, intValue, 0));
                break;
            default:
                activity.runOnUiThread(new VideoProgressTask(activity, intValue, 1));
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Unit invoke() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 1:
                activity.runOnUiThread(new ActivityTask(activity, 2));
                return Unit.INSTANCE;
            default:
                activity.runOnUiThread(new ActivityTask(activity, 3));
                return Unit.INSTANCE;
        }
    }
}
