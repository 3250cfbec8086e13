package com.example.ev_capture.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * The app's permission requests, all made through XXPermissions.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    private static final String OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW";

    /** True while a request started here has not answered yet. */
    private static boolean blocked;

    public static void requestCamera(Activity activity, OnPermissionCallback callback) {
        requestPermission(activity, "android.permission.CAMERA", callback);
    }

    public static void requestCameraPermission(Activity activity, OnPermissionCallback callback) {
        requestPermission(activity, "android.permission.CAMERA", callback);
    }

    /** Asks one permission; the answer reaches callback once the request is no longer blocked. */
    public static void requestPermission(Activity activity, String permission, final OnPermissionCallback callback) {
        if (activity == null) {
            Log.d(TAG, "requestPermission: no activity for " + permission);
            return;
        }
        blocked = true;
        XXPermissions.with(activity).permission(permission).request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> denied, boolean neverAskAgain) {
                blocked = false;
                if (callback != null) callback.onDenied(denied, neverAskAgain);
            }

            @Override
            public void onGranted(List<String> granted, boolean all) {
                blocked = false;
                if (callback != null) callback.onGranted(granted, all);
            }
        });
    }

    /** Asks the overlay permission (its own settings page); a denial may go on to the app's settings. */
    public static void requestPermission(final Activity activity, final boolean appSettings, final String tag) {
        requestPermission(activity, OVERLAY, new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> denied, boolean neverAskAgain) {
                Log.d(TAG, "overlay denied (" + tag + ")");
                if (appSettings) openPermissionSettings(activity, true, tag);
            }

            @Override
            public void onGranted(List<String> granted, boolean all) {
                Log.d(TAG, "overlay granted (" + tag + ")");
            }
        });
    }

    /** Opens the app's permission settings, or else the overlay settings page. */
    public static void openPermissionSettings(Activity activity, boolean appSettings, String tag) {
        if (activity == null) {
            Log.d(TAG, "openPermissionSettings: no activity (" + tag + ")");
            return;
        }
        if (appSettings) {
            XXPermissions.startPermissionActivity(activity);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public static void requestOverlayPermission(Activity activity, boolean appSettings) {
        requestPermission(activity, appSettings, "overlay");
    }

    public static boolean hasPermission(Context context, String permission) {
        return XXPermissions.isGranted(context, permission);
    }

    public static boolean isBlocked() {
        return blocked;
    }
}
