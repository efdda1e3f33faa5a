package com.torlelor.SnoreSounds;

import android.content.Context;

/**
 * The titles of the app's screens, parallel to the screen list activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() { }

    /** The title of the screen at index, or the app's name for -1 (a screen not listed). */
    static String get(Context context, int index) {
        if (index == -1) {
            return context.getString(R.string.app_name);
        }
        // Any index other than -1 must lie inside the titles array, which has to stay parallel to
        // activity_000_classes.
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
