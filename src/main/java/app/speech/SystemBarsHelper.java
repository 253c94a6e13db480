/*
 * Makes hidden system bars reappear temporarily on swipe (behavior 2).
 */
package app.speech;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void setSwipeTransientBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(2);
    }
}
