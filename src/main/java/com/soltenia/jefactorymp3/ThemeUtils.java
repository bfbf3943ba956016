package com.soltenia.jefactorymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and from the toolbar's theme.
 */
public final class ThemeUtils {

    private static final int[] COLORS = {
        R.attr.colorPrimary, R.attr.colorAccent, android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the current theme names, or 0 when it names none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource an attribute of the current theme names, or 0 when it names none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary, accent and secondary text colours of a theme, 0 for any it lacks.
     */
    public static int[] getColors(Context context, int themeRes) {
        int[] colors = new int[COLORS.length];
        for (int n = 0; n < colors.length; n++) {
            TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {COLORS[n]});
            colors[n] = values.getColor(0, 0);
            values.recycle();
        }
        return colors;
    }

    public static int getAccentColor(int[] colors) {
        return colors[1];
    }

    /**
     * The theme's secondary text colour tints inactive controls; without one, the accent at half
     * strength.
     */
    public static int getTintColor(int[] colors, int accent) {
        return colors[2] != 0 ? colors[2] : (accent & 0x00ffffff) | 0x80000000;
    }
}
