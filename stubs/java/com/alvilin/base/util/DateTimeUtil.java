// Stand-in for the host library's DateTimeUtil: formats a playback time given in seconds.
package com.alvilin.base.util;

import java.util.Locale;

public class DateTimeUtil {
    private DateTimeUtil() {
    }

    /** "mm:ss" below an hour, "h:mm:ss" from an hour on; negative values count as 0. */
    public static String getTimeFormatString(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
