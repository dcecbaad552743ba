package com.drarovik.melim;

import java.util.Locale;

// Formats play times.
public final class TimeFormat {

    private TimeFormat() {
    }

    // Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
    public static String format(final int ms) {
        final int total = Math.max(ms, 0) / 1000;
        final int hours = total / 3600;
        final int minutes = (total / 60) % 60;
        final int seconds = total % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
