package com.example.ev_capture.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device kind checks.
 */
public class DeviceUtils {

    /** True when the screen is large or bigger. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
