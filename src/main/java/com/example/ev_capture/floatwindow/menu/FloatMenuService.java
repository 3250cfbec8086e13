package com.example.ev_capture.floatwindow.menu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The floating menu's service, as far as FloatCameraWindow needs it: whether it runs, and being
 * told that the floating camera stopped. Nothing in these sources starts it.
 */
public class FloatMenuService extends Service {
    private static final String TAG = "FloatMenuService";
    private static final int CMD_CAMERA_STOPPED = 1;

    public static boolean isRunning = false;

    /** Tells the running service that the floating camera stopped. */
    public static void onCameraStopped(Context context) {
        if (!isRunning || context == null) return;
        Intent intent = new Intent(context, FloatMenuService.class);
        intent.putExtra("extra_cmd", CMD_CAMERA_STOPPED);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("extra_cmd", -1) == CMD_CAMERA_STOPPED) {
            Log.d(TAG, "camera stopped");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
