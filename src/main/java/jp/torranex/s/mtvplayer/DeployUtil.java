/*
 * Reads the running app's own package metadata through PackageManager to report whether it is
 * debuggable and its version name.
 */
package jp.torranex.s.mtvplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DeployUtil {

    /** デバッグビルドかどうか. */
    public static boolean isDebuggable(final Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be found, it is treated as a non-debug build.
            return false;
        }
        // The mask keeps only the debuggable bit, so other flags do not affect the result.
        return ( ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** バージョン名を取得する. */
    public static String getVersionName(final Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // If the lookup fails, this empty default is returned instead of an exception.
        String versionName = "";
        try {
            versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
        return versionName;
    }
}
