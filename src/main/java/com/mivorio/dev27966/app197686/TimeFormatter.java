/*
 * Turns a millisecond count into a minutes-and-seconds string; minutes are not wrapped into hours.
 */
package com.mivorio.dev27966.app197686;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, for example 61000 as "1:01". */
    public static String format(int millis) {
        // Negative input becomes zero, and leftover milliseconds are dropped, so 61999 gives 61
        // seconds, "1:01".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
