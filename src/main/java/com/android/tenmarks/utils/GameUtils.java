/*
 * Formats milliseconds as minutes and zero-padded seconds; partial seconds are dropped, so 125999
 * gives "2:05".
 */
package com.android.tenmarks.utils;

import java.util.Locale;

public class GameUtils {

    private GameUtils() {
    }

    /**
     * m:ss, e.g. "1:05" for 65 s.
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
