// Stand-in for the XXPermissions library: outside code not part of this app.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Checks and asks for permissions; the overlay one goes through its settings page. */
public class XXPermissions {

    private static final String TAG = "XXPermissions";
    private static final String OVERLAY = Manifest.permission.SYSTEM_ALERT_WINDOW;

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context activity) {
        return new XXPermissions(activity);
    }

    /** Adds a permission to ask for. */
    public XXPermissions permission(String name) {
        if (name != null && !permissions.contains(name)) permissions.add(name);
        return this;
    }

    /** Answers at once when all are granted, otherwise asks through a headless fragment. */
    public void request(OnPermissionCallback cb) {
        if (cb == null || permissions.isEmpty()) return;
        boolean all = true;
        for (String p : permissions) all &= isGranted(context, p);
        if (all) {
            cb.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "request: no live activity to ask from");
            PermissionFragment.answer(context, null, new ArrayList<>(permissions), cb);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = cb;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Whether the permission is granted; the overlay one through Settings.canDrawOverlays. */
    public static boolean isGranted(Context ctx, String permission) {
        if (ctx == null || permission == null) return false;
        // Only SYSTEM_ALERT_WINDOW gets special handling in this stub. Every other name is checked
        // with checkSelfPermission and asked as a runtime permission, including special
        // permissions such as MANAGE_EXTERNAL_STORAGE or REQUEST_INSTALL_PACKAGES, which
        // XXPermissions itself checks and requests through their own settings pages.
        if (OVERLAY.equals(permission)) return Settings.canDrawOverlays(ctx);
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens this app's details page in the system settings. */
    public static void startPermissionActivity(Context activity) {
        if (activity == null) {
            Log.d(TAG, "startPermissionActivity: no context to open the settings from");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        if (!(activity instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static Activity findActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Headless fragment that asks and passes the answer to the callback, then removes itself. */
    public static class PermissionFragment extends Fragment {

        /** Request code of the fragment's one request; the answers need not carry it. */
        public static final int REQUEST_CODE = 0x5850;

        List<String> permissions;
        OnPermissionCallback callback;
        private boolean asked;

        @Override
        public void onResume() {
            super.onResume();
            if (asked) return;
            asked = true;
            if (permissions == null || callback == null) {
                remove();
                return;
            }
            if (permissions.contains(OVERLAY) && !isGranted(getActivity(), OVERLAY)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                askRuntime();
            }
        }

        private void askRuntime() {
            List<String> ask = new ArrayList<>();
            for (String p : permissions) {
                if (!OVERLAY.equals(p) && !isGranted(getActivity(), p)) ask.add(p);
            }
            if (ask.isEmpty()) finishRequest();
            else requestPermissions(ask.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            askRuntime();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            finishRequest();
        }

        private void finishRequest() {
            Activity activity = getActivity();
            OnPermissionCallback cb = callback;
            callback = null;
            if (cb != null) answer(activity, activity, permissions, cb);
            remove();
        }

        private void remove() {
            if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        /** Re-checks each permission and reports the granted and the denied ones. */
        static void answer(Context ctx, Activity activity, List<String> asked, OnPermissionCallback cb) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String p : asked) {
                if (isGranted(ctx, p)) {
                    granted.add(p);
                } else {
                    denied.add(p);
                    if (activity != null && !OVERLAY.equals(p)
                            && !activity.shouldShowRequestPermissionRationale(p)) never = true;
                }
            }
            if (!granted.isEmpty()) cb.onGranted(granted, denied.isEmpty());
            if (!denied.isEmpty()) cb.onDenied(denied, never);
        }
    }
}
