package com.example.ev_capture.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags, in the SharedPreferences file "ev_capture".
 */
public class AppPreferences {
    private static final String NAME = "ev_capture";
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        if (prefs == null) init(context);
        return prefs;
    }
}
