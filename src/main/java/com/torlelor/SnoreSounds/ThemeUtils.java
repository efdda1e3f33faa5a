package com.torlelor.SnoreSounds;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours from the theme: the style an attribute names, a style's active and inactive text
 * colours (textColorPrimary and textColorSecondary), and a colour attribute.
 */
final class ThemeUtils {
    // Sorted ascending, as obtainStyledAttributes needs.
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() { }

    /** The style that attr names in the context's theme, or 0 when the theme sets none. */
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        // The array goes back to a shared pool and must not be read after recycle.
        a.recycle();
        return resId;
    }

    /** The style's primary and secondary text colours, 0 for one the style does not set. */
    static int[] getThemeColors(Context context, int styleId) {
        // Indices in the TypedArray follow TEXT_COLORS: 0 primary, 1 secondary.
        TypedArray a = context.obtainStyledAttributes(styleId, TEXT_COLORS);
        int[] colors = new int[TEXT_COLORS.length];
        for (int i = 0; i < colors.length; i++) {
            // 0 stands for unset, so a style that sets transparent black reads the same as one
            // that sets nothing.
            colors[i] = a.getColor(i, 0);
        }
        a.recycle();
        return colors;
    }

    /** The active colour: the primary text colour. */
    static int getActiveColor(int[] colors) {
        // colors must come from getThemeColors, whose index 0 is the primary text colour.
        return colors[0];
    }

    /** The inactive colour: the secondary text colour, or activeColor when there is none. */
    static int getInactiveColor(int[] colors, int activeColor) {
        return colors[1] != 0 ? colors[1] : activeColor;
    }

    /** The colour that attr gives in the context's theme, 0 when none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
