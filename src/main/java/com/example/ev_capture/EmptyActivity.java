/*
 * Runs one permission flow, chosen by a launch extra, inside a nearly invisible window and then
 * closes itself. Storage requests go through XXPermissions. A denial marked as never-ask-again
 * opens a dialog that leads to the permission page, while a plain denial shows a toast. The
 * overlay-and-camera flow stops at once if the float camera service is already running; otherwise
 * it asks for overlay through a settings dialog and then for camera. Results reach the main thread
 * as codes on one shared Message, and the handler may change recording state before it finishes
 * the activity.
 */
package com.example.ev_capture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.ToastUtils;
import com.example.ev_capture.floatwindow.camera.FloatCameraService;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * Invisible helper activity that asks for one permission and then closes. The int extra "type"
 * picks the flow: 2 or 4 asks for storage, 5 checks overlay and then camera.
 */
public class EmptyActivity extends Activity {
    /**
     * Holds the activity itself, set in onCreate and used for the camera permission check.
     */
    private Context context;
    /**
     * The launch extra, 0 when absent, read once in onCreate.
     */
    private int type = 0;
    /**
     * Codes 103 and 104 touch the application's recording state first. Every other code, such as
     * 101, 102 or -1, only closes the activity. Built with no looper argument during activity
     * construction, so messages are handled on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 103) {
                BaseApplication.instance.syncRecordingService();
            } else if (message.what == 104) {
                BaseApplication.instance.applyRecordingState(false);
            }
            EmptyActivity.this.finishIfAlive();
        }
    };
    /**
     * One Message obtained when the activity is built; each flow sets what on it right before
     * sending.
     */
    Message message = Message.obtain();

    /**
     * Dialog buttons, permission callbacks and the handler all end here. The check keeps finish
     * from running again on an activity that is already finishing or destroyed, for example when a
     * dialog button is pressed after the screen has closed.
     */
    private void finishIfAlive() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        finish();
    }

    /**
     * The type parameter carries the same value as the field, 2 or 4, and chooses both the denial
     * wording and the action on grant.
     */
    private void requestStoragePermission(final int type) {
        XXPermissions permissions = XXPermissions.with(this);
        permissions.permission("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // When never is true, a dialog of kind 1 is shown and the activity stays open until
                // a button is pressed. Types 2 and 4 name video recording in the text; other types
                // use the generated label.
                if (never) {
                    String usage = EmptyActivity.this.getString(R.string.record_video);
                    String generated = EmptyActivity.this.getString(R.string.generated);
                    if (type != 4 && type != 2) {
                        usage = generated;
                    }
                    EmptyActivity.this.showOptionDialog(EmptyActivity.this.getString(R.string.Important_note), EmptyActivity.this.getString(R.string.storage_permission_request, usage), EmptyActivity.this.getString(R.string.cancel), EmptyActivity.this.getString(R.string.to_open), 1);
                    return;
                }
                // A plain denial names the lost feature in the toast: type 4 gives the screenshot
                // text, 2 the recording text and anything else a generic text. The activity then
                // closes.
                ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.storage_permission_request_2, type == 4 ? EmptyActivity.this.getString(R.string.unable_shots) : type == 2 ? EmptyActivity.this.getString(R.string.unable_record) : EmptyActivity.this.getString(R.string.unavailable)));
                EmptyActivity.this.finishIfAlive();
            }

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // Type 2 switches recording off through code 104; other types just close.
                if (type == 2) {
                    message.what = 104;
                    handler.sendMessage(message);
                } else {
                    EmptyActivity.this.finishIfAlive();
                }
            }
        });
    }

    /**
     * Reached only from checkPermissions, with CAMERA, after overlay permission is known to be
     * present. Grant and denial both end through the handler, and the grant's code 101 just
     * closes.
     */
    private void requestCameraPermission(final String permission) {
        XXPermissions permissions = XXPermissions.with(this);
        permissions.permission(permission);
        permissions.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Both outcomes show a toast and close through code -1; never only picks the text.
                if (never) {
                    ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.unable_used_camera));
                    message.what = -1;
                    handler.sendMessage(message);
                    return;
                }
                ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.failed_camera_permission));
                message.what = -1;
                handler.sendMessage(message);
            }

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                message.what = 101;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Both buttons end in finishIfAlive, and only the positive one acts first. Kind 1 opens the
     * XXPermissions settings page. Kinds 3 and 4 call PermissionUtils with the tag set_cam,
     * passing true only for 3. Any other kind does nothing more. Settings are opened from
     * BaseApplication.mainActivity, not from this activity.
     */
    private void showOptionDialog(String title, String text, String negative, String positive, final int kind) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EmptyActivity.this.finishIfAlive();
            }
        });
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (kind == 1) {
                    XXPermissions.startPermissionActivity(BaseApplication.mainActivity);
                } else if (kind == 3 || kind == 4) {
                    PermissionUtils.openPermissionSettings(BaseApplication.mainActivity, kind == 3, "set_cam");
                }
                EmptyActivity.this.finishIfAlive();
            }
        });
        builder.show();
    }

    /**
     * Decides in order. A running float camera service sends 102 and closes. Missing overlay
     * permission shows the kind 4 dialog. Missing camera permission starts the request. With both
     * granted, 101 closes. Overlay is checked against the application instance, camera against
     * this activity.
     */
    private void checkPermissions(boolean serviceRunning) {
        if (serviceRunning) {
            this.message.what = 102;
            this.handler.sendMessage(this.message);
        } else if (!XXPermissions.isGranted(BaseApplication.instance, "android.permission.SYSTEM_ALERT_WINDOW")) {
            showOptionDialog(getString(R.string.tips), getString(R.string.float_permission_tips), getString(R.string.do_not_set), getString(R.string.to_setting), 4);
        } else {
            if (!XXPermissions.isGranted(this.context, "android.permission.CAMERA")) {
                requestCameraPermission("android.permission.CAMERA");
                return;
            }
            this.message.what = 101;
            this.handler.sendMessage(this.message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // Shrink the window to a single half-transparent pixel in the top-left corner
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = 1;
        attributes.height = 1;
        attributes.alpha = 0.5f;
        attributes.gravity = Gravity.TOP | Gravity.LEFT;
        window.setAttributes(attributes);
        // A missing extra yields 0, which, like any type other than 2, 4 or 5, starts no flow and
        // calls no finish.
        this.type = getIntent().getIntExtra("type", 0);
        if (type == 2 || type == 4) {
            requestStoragePermission(type);
        } else if (type == 5) {
            checkPermissions(FloatCameraService.serviceRunning);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
