/*
 * Formats elapsed milliseconds for display, treating negative values as zero, which shows as 0:00.
 */
package com.mivorio.dev702461.app843920;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatTime(int ms) {
        // For example, 3725000 ms is 3725 s, or 1 h, 2 min and 5 s, giving 1:02:05; 65000 ms gives
        // 1:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
