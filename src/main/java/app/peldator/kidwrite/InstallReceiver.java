/*
 * Handles an install session's status broadcast and acts only when the package installer needs the
 * user to confirm. In the foreground it launches the installer's own confirmation intent, and if
 * no activity can take it, it falls back to a view intent for a cached APK served through the
 * app's own content provider. In the background it stores the currently installed version code in
 * the "self_update" preferences under "needs_tap_at". Every throwable, including checked ones,
 * leaves onReceive unchanged through rethrow.
 */
package app.peldator.kidwrite;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.speech.IntentExtras;

import java.io.File;

/** 安裝結果的接收：
 *  1. 狀態不是等待使用者確認（STATUS_PENDING_USER_ACTION）→ 不處理。
 *  2. 需使用者確認時 → 只有 App 在前景才直接拉起確認畫面；
 *     在背景就記下目前的版本號。 */
public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        try {
            // The default of -99 lets a missing status extra fail the check below, so the
            // broadcast is ignored.
            int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -99);
            if (status != android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent confirm;
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the lookup goes through IntentExtras; older releases use the
                // untyped getParcelableExtra for EXTRA_INTENT.
                confirm = (Intent) IntentExtras.getParcelableIntent(intent);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm == null) return;
            android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills in this process's importance, where lower numbers mean more
            // important, so the check below holds only while the app is in the foreground.
            android.app.ActivityManager.getMyMemoryState(info);
            if (info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                    // Activity.
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // 找不到安裝確認畫面：若 App 自己的 content provider 與快取中的
                    // 安裝檔都在，改開 VIEW 安裝畫面作退路；仍失敗就放棄。
                    String auth = ctx.getPackageName() + ".updateapk";
                    // The fallback needs the ".updateapk" authority to resolve, because otherwise
                    // the content URI built below points nowhere.
                    boolean provider = ctx.getPackageManager()
                            .resolveContentProvider(auth, 0) != null;
                    File apk = new File(ctx.getCacheDir(), "update.apk");
                    if (provider && apk.exists()) {
                        try {
                            // FLAG_GRANT_READ_URI_PERMISSION lets the installer that handles the
                            // view read the APK through the provider.
                            Intent view = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(
                                            Uri.parse("content://" + auth + "/update.apk"),
                                            "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ctx.startActivity(view);
                        } catch (Exception ignored) {}
                    }
                }
            } else {
                long code;
                // Looking up its own package can still throw the checked NameNotFoundException,
                // which reaches the outer catch.
                android.content.pm.PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // From API 28 (P) getLongVersionCode returns the full 64-bit code; before
                        // that only the int versionCode exists.
                        code = pinfo.getLongVersionCode();
                    } else {
                        code = pinfo.versionCode;
                    }
                ctx.getSharedPreferences("self_update", 0).edit()
                        .putLong("needs_tap_at", code)
                        .apply();
            }
        } catch (Throwable t) {
            // rethrow is declared to return RuntimeException, so writing throw here ends the path
            // for the compiler, while the original throwable is what actually propagates.
            throw rethrow(t);
        }
    }

    // 不包裝直接丟出受檢例外（getPackageInfo 的 NameNotFoundException）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
