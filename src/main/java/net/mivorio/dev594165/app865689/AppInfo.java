/*
 * Resolves the application label for share fallback text, through its string resource id when that
 * id is non-zero, otherwise through the package manager.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;

/**
 * The app's name, for the share fallback text.
 */
final class AppInfo {

    /** The string resource id of the application label, 0 when the label is not a resource. */
    static int getAppId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    static String getAppName(Context c, int appId) {
        return appId != 0 ? c.getString(appId)
                : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
