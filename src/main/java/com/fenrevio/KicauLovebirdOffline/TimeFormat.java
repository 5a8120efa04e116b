/*
 * Formats a millisecond count as a clock string, m:ss or h:mm:ss.
 */
package com.fenrevio.KicauLovebirdOffline;

import java.util.Locale;

public class TimeFormat {
    /** 65000 gives "1:05", 3725000 gives "1:02:05". Negative times show as "0:00". */
    public static String format(int ms) {
        // Integer division drops partial seconds, so 1999 ms shows as 0:01.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
