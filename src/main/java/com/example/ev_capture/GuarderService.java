package com.example.ev_capture;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.floatwindow.camera.FloatCameraService;
import com.example.ev_capture.manager.CaptureManager;
import com.example.ev_capture.utils.OverlayPermissionHelper;
import com.example.ev_capture.utils.ToastUtils;

/**
 * Foreground service holding the recording notification and showing overlay messages. Each start
 * intent may carry an "extra_cmd" code.
 */
public class GuarderService extends Service {
    /**
     * The process id is used as both the notification id and the foreground id, so notify, cancel
     * and startForeground all address one notification.
     */
    private static final int pid = android.os.Process.myPid();
    private String TAG = "GuarderService";
    private Context appContext = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private NotificationChannel notificationChannel = null;
    private NotificationManager notificationManager = null;
    private int widthSpec = 0;
    private int heightSpec = 0;
    private Point screenSize = null;

    /**
     * Receives the notification buttons' broadcasts for as long as the notification lives.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("cmd", 0)) {
                case 1:
                    if (!CaptureManager.getInstance().isRecording()) CaptureManager.getInstance().prompt(null);
                    break;
                case 2:
                    // Pause / resume of a live session, as the ball menu's btn_back.
                    if (BaseApplication.isLoggedIn()) BaseApplication.instance.syncRecordingService();
                    break;
                case 3:
                    CaptureManager.getInstance().stopCapture();
                    break;
                case 4:
                    BaseApplication.instance.openEmptyActivity(4);
                    break;
                case 5:
                    FloatCameraService.toggle(context);
                    break;
                case 6:
                case 7:
                    BaseApplication.instance.openMain();
                    break;
            }
        }
    };

    /**
     * Requires notificationManager to be set, which onCreate does first. Importance 2 is
     * IMPORTANCE_LOW and visibility 1 is VISIBILITY_PUBLIC. Below API 26 this returns null and
     * creates no channel.
     */
    public String createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            String string = getString(R.string.record_service);
            String string2 = getString(R.string.recoding_function);
            this.notificationChannel = new NotificationChannel("channel01", string, 2);
            this.notificationChannel.setDescription(string2);
            this.notificationChannel.setLockscreenVisibility(1);
            this.notificationManager.createNotificationChannel(this.notificationChannel);
            this.notificationChannel = this.notificationManager.getNotificationChannel("channel01");
            return "channel01";
        }
        return null;
    }

    private void ensureNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) getSystemService("notification");
        }
    }

    /**
     * All buttons share one action, so the cmd also serves as request code. With equal codes the
     * system would treat the PendingIntents as one and the last extra would win. 134217728 is
     * FLAG_UPDATE_CURRENT.
     */
    public PendingIntent createActionIntent(int i) {
        Intent intent = new Intent("EV_CAPTURE_ACTION_SYSTEM_BAR");
        intent.putExtra("cmd", i);
        return PendingIntent.getBroadcast(this, i, intent, 134217728);
    }

    public RemoteViews createRemoteViews(boolean z) {
        int i = z ? R.layout.notification_resume : R.layout.notification_stop;
        RemoteViews remoteViews = new RemoteViews(getPackageName(), i);
        findClick(remoteViews);
        return remoteViews;
    }

    public RemoteViews createPlayRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_play);
        findClick(remoteViews);
        return remoteViews;
    }

    /**
     * Button command codes: start 1, pause 2, stop 3, screenshot 4, camera 5, home 6, and a tap on
     * the root 7.
     */
    private void findClick(RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.btn_start, createActionIntent(1));
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, createActionIntent(2));
        remoteViews.setOnClickPendingIntent(R.id.btn_stop, createActionIntent(3));
        remoteViews.setOnClickPendingIntent(R.id.btn_screenshot, createActionIntent(4));
        remoteViews.setOnClickPendingIntent(R.id.btn_camera, createActionIntent(5));
        remoteViews.setOnClickPendingIntent(R.id.btn_home, createActionIntent(6));
        remoteViews.setOnClickPendingIntent(R.id.ll_root, createActionIntent(7));
    }

    private void showErrorDialog(String str) {
        try {
            // A service has no activity window, so the dialog gets a system window type below. If
            // showing fails for any reason, the message falls back to a toast.
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), 5);
            builder.setTitle(R.string.tips);
            builder.setMessage(str);
            builder.setPositiveButton(R.string.sure, null);
            AlertDialog alertDialog = builder.create();
            if (Build.VERSION.SDK_INT >= 26) {
                alertDialog.getWindow().setType(2038);
            } else {
                alertDialog.getWindow().setType(2005);
            }
            alertDialog.show();
        } catch (Exception unused) {
            ToastUtils.INSTANCE.show(str);
        }
        // Restarts with no extra_cmd, which onStartCommand handles by rebuilding the notification.
        startService(this.appContext, null);
    }

    public static boolean start(Context context) {
        startService(context, null);
        return true;
    }

    /**
     * Code 5 makes onStartCommand show msg as an overlay toast.
     */
    public static boolean startWithMessage(Context context, String str) {
        Intent intent = new Intent(context, GuarderService.class);
        intent.putExtra("extra_cmd", 5);
        intent.putExtra("msg", str);
        startService(context, intent);
        return true;
    }

    private void runCommand(int i) {
        BaseApplication.instance.openEmptyActivity(i);
    }

    @TargetApi(23)
    private void showToast(String str) {
        Log.d(this.TAG, "messageToast: mssage=" + str);
        if (OverlayPermissionHelper.canDrawOverlays(this.appContext)) {
            final WindowManager windowManager = (WindowManager) this.appContext.getSystemService("window");
            final LinearLayout linearLayout = new LinearLayout(this.appContext);
            // Bottom padding lifts the text by a fifth of the screen height, e.g. 384 px on a 1920
            // px tall screen.
            linearLayout.setPadding(0, 0, 0, this.screenSize.y / 5);
            TextView textView = new TextView(this.appContext);
            textView.setText(str);
            textView.setTextSize(14.0f);
            textView.setTextColor(ContextCompat.getColor(this.appContext, R.color.white_light));
            textView.setPadding(40, 20, 40, 20);
            textView.setBackgroundResource(R.drawable.shape_bg_btn_radiu);
            linearLayout.addView(textView);
            // Both specs are UNSPECIFIED with size 0, so the measured size is the content's
            // natural size, and it becomes the window size.
            textView.measure(this.widthSpec, this.heightSpec);
            linearLayout.measure(this.widthSpec, this.heightSpec);
            this.layoutParams.width = linearLayout.getMeasuredWidth();
            this.layoutParams.height = linearLayout.getMeasuredHeight();
            // 81 is BOTTOM | CENTER_HORIZONTAL. This overwrites the shared layoutParams for later
            // calls as well.
            this.layoutParams.gravity = 81;
            windowManager.addView(linearLayout, this.layoutParams);
            // Remove the overlay toast after three seconds
            new Handler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    windowManager.removeView(linearLayout);
                }
            }, 3000L);
            return;
        }
        // Without overlay permission, a plain toast is used instead.
        ToastUtils.INSTANCE.show(str);
    }

    public static void startService(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, GuarderService.class);
        }
        // From API 26 on, the start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void cancelNotification() {
        this.notificationManager.cancel(pid);
    }

    private void setupNotification() {
        ensureNotificationManager();
    }

    public void updateNotification(boolean z, boolean z2) {
        RemoteViews remoteViews;
        try {
            // The previous notification is cancelled first, and the same pid id is reused.
            this.notificationManager.cancel(pid);
            if (z) {
                remoteViews = createRemoteViews(z2);
            } else {
                remoteViews = createPlayRemoteViews();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createChannel());
            builder.setSmallIcon(R.mipmap.logo);
            builder.setContentIntent((PendingIntent) null);
            builder.setPriority(2);
            // When isServiceEnabled is true, the custom layout is built but unused, and the
            // notification shows the camera_model text instead.
            if (BaseApplication.instance.isServiceEnabled()) {
                builder.setContentText(getString(R.string.camera_model));
            } else {
                builder.setContent(remoteViews);
            }
            Notification notification = builder.build();
            // 16 is FLAG_AUTO_CANCEL and 2 is FLAG_ONGOING_EVENT.
            notification.flags |= 16;
            notification.flags |= 2;
            this.notificationManager.notify(pid, notification);
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(pid, notification);
            }
        } catch (Exception e) {
            // A failure is only logged, and no notification is posted for that call.
            Log.d(this.TAG, "createCustomNotification: error" + e.getMessage());
        }
    }

    private void initLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        // 2038 is TYPE_APPLICATION_OVERLAY, used from API 26; 2003 is TYPE_SYSTEM_ALERT for older
        // systems.
        layoutParams.type = Build.VERSION.SDK_INT >= 26 ? 2038 : 2003;
        WindowManager.LayoutParams layoutParams2 = this.layoutParams;
        // 8 is not focusable, 262144 watch outside touch, 512 layout no limits, and 16777216
        // hardware accelerated. Format -2 is PixelFormat.TRANSLUCENT.
        layoutParams2.flags = 8 | layoutParams2.flags;
        this.layoutParams.flags |= 262144;
        this.layoutParams.flags |= 512;
        this.layoutParams.flags |= 16777216;
        this.layoutParams.format = -2;
        this.layoutParams.gravity = 17;
        this.widthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        this.heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.appContext = getApplicationContext();
        this.windowManager = (WindowManager) getApplicationContext().getSystemService("window");
        this.screenSize = new Point();
        // Screen size is read once here, so showToast always uses the size at service creation.
        this.windowManager.getDefaultDisplay().getSize(this.screenSize);
        // Must run before any notification work, because createChannel and cancelNotification use
        // notificationManager.
        setupNotification();
        // A start through startForegroundService must reach startForeground, whatever its code.
        updateNotification(BaseApplication.isLoggedIn(), BaseApplication.isConnected());
        initLayoutParams();
        registerReceiver(this.actionReceiver, new IntentFilter("EV_CAPTURE_ACTION_SYSTEM_BAR"));
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.actionReceiver);
        cancelNotification();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Return value 1 is START_STICKY. A sticky restart delivers a null intent, which is
        // ignored here.
        if (intent == null) {
            return 1;
        }
        int intExtra = intent.getIntExtra("extra_cmd", -1);
        // Code 3 does nothing, 4 opens EmptyActivity for a screenshot, 5 shows a toast, and 6
        // shows the error dialog. Anything else, including a missing code (-1), refreshes the
        // notification.
        if (intExtra != 3) {
            if (intExtra == 4) {
                runCommand(4);
            } else if (intExtra != 5) {
                if (intExtra == 6) {
                    showErrorDialog(intent.getStringExtra("msg"));
                } else {
                    updateNotification(BaseApplication.isLoggedIn(), BaseApplication.isConnected());
                }
            } else {
                showToast(intent.getStringExtra("msg"));
            }
        }
        return 1;
    }
}
