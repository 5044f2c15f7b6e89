package com.ellador.lagufatinshidqialubislengkap;

import java.util.Locale;

/**
 * Formats playback times for the control bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Example: 65000 gives "1:05" and 3723000 gives "1:02:03". A negative time gives "0:00".
     */
    public static String format(final int millis) {
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = totalSeconds / 60 % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
