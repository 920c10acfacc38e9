package com.ObviLio;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from a theme, and the screen facts the column grid needs.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute names, or 0 when the theme doesn't set it. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** The resource a theme attribute names (a style, say), or 0 when the theme doesn't set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour; the primary one when the theme has none. */
    public static int getSecondaryColor(Context themed, int primary) {
        return resolveColor(themed, android.R.attr.textColorSecondary, primary);
    }

    /** Whether the column grid fits its column count to the list's width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The screen's width held upright (its shorter side), in pixels: a column grid keeps the
     * columns it has upright about as wide on a turned or larger screen.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour resource or a colour state list (its default colour).
            return ContextCompat.getColor(context, value.resourceId);
        }
        return fallback;
    }
}
