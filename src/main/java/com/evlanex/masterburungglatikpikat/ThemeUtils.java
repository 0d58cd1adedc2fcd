package com.evlanex.masterburungglatikpikat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and themes from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The attribute's raw value in the context's theme (a resource id for a reference), or 0. */
    public static int resolveAttrInt(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.data;
        }
        return 0;
    }

    /** The attribute's color in the context's theme, or 0 when the theme has none. */
    public static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
            return value.data;
        }
        return 0;
    }

    /** A theme built from the style resource, over the context's resources. */
    public static Resources.Theme themeOf(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text color: what stands on its background. */
    public static int colorOf(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The color faded by the theme's disabled alpha: the look of something switched off. */
    public static int tintFor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
