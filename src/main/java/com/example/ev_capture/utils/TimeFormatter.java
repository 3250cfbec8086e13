package com.example.ev_capture.utils;

import java.util.Locale;

/**
 * Recording time as text.
 */
public class TimeFormatter {

    /** Seconds as HH:mm:ss, e.g. 5 -> "00:00:05". */
    public static String format(int seconds) {
        int s = Math.max(seconds, 0);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
