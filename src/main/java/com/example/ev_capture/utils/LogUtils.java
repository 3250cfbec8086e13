package com.example.ev_capture.utils;

import android.util.Log;

/**
 * The app's debug log.
 */
public class LogUtils {
    private static final String TAG = "EVCapture";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
