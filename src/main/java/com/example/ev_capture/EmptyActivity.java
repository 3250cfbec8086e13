package com.example.ev_capture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
    private Context context;
    private int type = 0;
    /**
     * Every message closes the activity after its action. Only 103 and 104 do extra work, so codes
     * such as -1, 101 and 102 just close it.
     */
    Handler handler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int i = message.what;
            if (i == 103) {
                BaseApplication.instance.syncRecordingService();
            } else if (i == 104) {
                BaseApplication.instance.applyRecordingState(false);
            }
            EmptyActivity.this.finishIfAlive();
        }
    };
    /**
     * This single Message instance is shared by every send in this activity.
     */
    Message message = Message.obtain();

    /**
     * Guards against finishing twice when a dialog button and a handler message both try to close
     * the activity.
     */
    private void finishIfAlive() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        finish();
    }

    private void requestStoragePermission(final int i) {
        XXPermissions permissions = XXPermissions.with(this);
        permissions.permission("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> list, boolean z) {
                // When z is true, a dialog of kind 1 is shown and the activity stays open until a
                // button is pressed. Types 2 and 4 name video recording in the text; other types
                // use the generated label.
                if (z) {
                    String string = EmptyActivity.this.getString(R.string.record_video);
                    String string2 = EmptyActivity.this.getString(R.string.generated);
                    int i2 = i;
                    if (i2 != 4 && i2 != 2) {
                        string = string2;
                    }
                    EmptyActivity.this.showOptionDialog(EmptyActivity.this.getString(R.string.Important_note), EmptyActivity.this.getString(R.string.storage_permission_request, new Object[]{string}), EmptyActivity.this.getString(R.string.cancel), EmptyActivity.this.getString(R.string.to_open), 1);
                    return;
                }
                int i3 = i;
                // Type 4 reports screenshots as unavailable, type 2 reports recording, and
                // anything else gets a generic message.
                ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.storage_permission_request_2, new Object[]{i3 == 4 ? EmptyActivity.this.getString(R.string.unable_shots) : i3 == 2 ? EmptyActivity.this.getString(R.string.unable_record) : EmptyActivity.this.getString(R.string.unavailable)}));
                EmptyActivity.this.finishIfAlive();
            }

            @Override
            public void onGranted(List<String> list, boolean z) {
                // Type 2 switches recording off through code 104; other types just close.
                if (i == 2) {
                    EmptyActivity emptyActivity = EmptyActivity.this;
                    Message message = emptyActivity.message;
                    message.what = 104;
                    emptyActivity.handler.sendMessage(message);
                } else {
                    EmptyActivity.this.finishIfAlive();
                }
            }
        });
    }

    private void requestCameraPermission(final String str) {
        XXPermissions permissions = XXPermissions.with(this);
        permissions.permission(str);
        permissions.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> list, boolean z) {
                // Both outcomes show a toast and close through code -1; z only picks the text.
                if (z) {
                    ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.unable_used_camera));
                    EmptyActivity emptyActivity = EmptyActivity.this;
                    Message message = emptyActivity.message;
                    message.what = -1;
                    emptyActivity.handler.sendMessage(message);
                    return;
                }
                ToastUtils.INSTANCE.show(EmptyActivity.this.getString(R.string.failed_camera_permission));
                EmptyActivity emptyActivity2 = EmptyActivity.this;
                Message message2 = emptyActivity2.message;
                message2.what = -1;
                emptyActivity2.handler.sendMessage(message2);
            }

            @Override
            public void onGranted(List<String> list, boolean z) {
                EmptyActivity emptyActivity = EmptyActivity.this;
                Message message = emptyActivity.message;
                message.what = 101;
                emptyActivity.handler.sendMessage(message);
            }
        });
    }

    /**
     * Either button finishes the activity. The positive button first acts on kind 1, or on kind 3
     * or 4, where kind 3 passes true to openPermissionSettings and kind 4 passes false.
     */
    private void showOptionDialog(String str, String str2, String str3, String str4, final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(str);
        builder.setMessage(str2);
        builder.setNegativeButton(str3, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i2) {
                EmptyActivity.this.finishIfAlive();
            }
        });
        builder.setPositiveButton(str4, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i2) {
                int i3 = i;
                // These calls run against BaseApplication.mainActivity, because this activity
                // finishes right after.
                if (i3 == 1) {
                    XXPermissions.startPermissionActivity(BaseApplication.mainActivity);
                } else if (i3 == 3 || i3 == 4) {
                    PermissionUtils.openPermissionSettings(BaseApplication.mainActivity, i == 3, "set_cam");
                }
                EmptyActivity.this.finishIfAlive();
            }
        });
        builder.show();
    }

    /**
     * Overlay permission is checked before camera. Without overlay, the kind 4 dialog is shown and
     * camera is never requested.
     */
    private void checkPermissions(boolean z) {
        if (z) {
            Message message = this.message;
            message.what = 102;
            this.handler.sendMessage(message);
        } else if (!XXPermissions.isGranted(BaseApplication.instance, "android.permission.SYSTEM_ALERT_WINDOW")) {
            showOptionDialog(getString(R.string.tips), getString(R.string.float_permission_tips), getString(R.string.do_not_set), getString(R.string.to_setting), 4);
        } else {
            if (!XXPermissions.isGranted(this.context, "android.permission.CAMERA")) {
                requestCameraPermission("android.permission.CAMERA");
                return;
            }
            Message message2 = this.message;
            message2.what = 101;
            this.handler.sendMessage(message2);
        }
    }

    @Override // android.app.Activity
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = this;
        getWindowManager().getDefaultDisplay();
        // Shrink the window to a single half-transparent pixel in the top-left corner
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = 1;
        attributes.height = 1;
        attributes.alpha = 0.5f;
        // 51 is Gravity.TOP | Gravity.LEFT.
        attributes.gravity = 51;
        window.setAttributes(attributes);
        // Any type other than 2, 4 or 5 starts no request, and nothing here closes the activity.
        int intExtra = getIntent().getIntExtra("type", 0);
        this.type = intExtra;
        if (intExtra == 2 || intExtra == 4) {
            requestStoragePermission(intExtra);
        } else if (intExtra == 5) {
            checkPermissions(FloatCameraService.serviceRunning);
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
    }
}
