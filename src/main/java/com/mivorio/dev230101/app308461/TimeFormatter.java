/*
 * Integer division drops partial seconds, so 65999 still gives "1:05", and minutes are never
 * folded into hours.
 */
package com.mivorio.dev230101.app308461;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
