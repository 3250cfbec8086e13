package com.example.ev_capture.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Overlay (draw over other apps) permission check.
 */
public class OverlayPermissionHelper {

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
