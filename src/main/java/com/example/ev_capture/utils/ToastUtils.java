package com.example.ev_capture.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts on the application context, kept by {@link #init(Context)}.
 */
public enum ToastUtils {
    INSTANCE;

    private Context appContext;

    public void init(Context app) {
        appContext = app.getApplicationContext();
    }

    /** Short toast. */
    public void show(CharSequence text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /** Long toast. */
    public void showToast(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    private void toast(CharSequence text, int duration) {
        if (appContext == null || text == null) return;
        Toast.makeText(appContext, text, duration).show();
    }
}
