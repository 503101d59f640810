/*
 * Holds one caption time in milliseconds, parsed from an SRT hours:minutes:seconds,millis string.
 */
package com.android.tenmarks.utils;

public class CloseCaptionTime {
    public int mseconds;

    /**
     * Parses an SRT time, e.g. "00:01:02,500".
     */
    public CloseCaptionTime(String srtTime) {
        // For example, "00:01:02,500" splits into 0, 1, 2 and 500, giving ((0*60+1)*60+2)*1000+500
        // = 62500.
        String[] p = srtTime.split("[:,.]");
        mseconds = ((Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60
                + Integer.parseInt(p[2])) * 1000 + Integer.parseInt(p[3]);
    }
}
