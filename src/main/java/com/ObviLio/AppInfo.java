package com.ObviLio;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's label; the colour a screen passes doesn't change it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
