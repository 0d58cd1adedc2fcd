package com.evlanex.masterburungglatikpikat;

import android.content.Context;

/**
 * What the app says of itself.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's primary color, from the theme. */
    public static int resolveColor(Context context) {
        return ThemeUtils.resolveAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's description, to share when no track is there. */
    public static String describe(Context context, int color) {
        return context.getString(R.string.app_description);
    }
}
