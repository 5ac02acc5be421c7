/*
 * Turns milliseconds into a minutes and seconds string.
 */
package net.mivorio.dev594165.app865689;

import java.util.Locale;

/**
 * Formats a play position.
 */
final class TimeFormat {

    /** "m:ss" with unbounded minutes; a negative time gives "0:00". */
    static String format(int millis) {
        // Example: 75500 ms gives 75 s, so "1:15"; 3600000 ms gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
