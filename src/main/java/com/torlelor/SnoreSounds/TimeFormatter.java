/*
 * Splits a millisecond count into whole hours, minutes and seconds, dropping any leftover
 * milliseconds.
 */
package com.torlelor.SnoreSounds;

import java.util.Locale;

/**
 * Formats a playing time: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() { }

    static String format(int milliseconds) {
        // Truncates, so 3,725,999 ms gives 3725 s, which is 1 h, 2 min and 5 s, or "1:02:05".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
