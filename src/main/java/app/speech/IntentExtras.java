/*
 * Reads the nested Intent stored under the standard EXTRA_INTENT key, using the typed extra
 * lookup.
 */
package app.speech;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getParcelableIntent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
