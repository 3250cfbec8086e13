/*
 * Keeps a foreground notification whose buttons broadcast "EV_CAPTURE_ACTION_SYSTEM_BAR" intents
 * with a cmd extra back to this service's own receiver. That receiver routes each press to
 * CaptureManager, the float camera, the helper activity or the main screen. Static helpers start
 * the service, using startForegroundService from API 26. onCreate posts the notification before
 * preparing overlay layout params and registering the receiver. onStartCommand then dispatches on
 * extra_cmd to refresh the notification, open the helper activity, or show a message as an overlay
 * toast or dialog.
 */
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
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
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

public class GuarderService extends Service {
    /**
     * The process id doubles as the notification id. notify, startForeground and cancel all use
     * it, so each rebuild replaces the single notification.
     */
    private static final int pid = android.os.Process.myPid();
    private String TAG = "GuarderService";
    private Context appContext = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private NotificationChannel notificationChannel = null;
    private NotificationManager notificationManager = null;
    /**
     * UNSPECIFIED measure specs set in initLayoutParams, so overlay views measure at their wanted
     * size.
     */
    private int widthSpec = 0;
    private int heightSpec = 0;
    /**
     * Filled in onCreate. showToast uses a fifth of its height as bottom padding, for example 384
     * px on a 1920 px tall screen.
     */
    private Point screenSize = null;

    /**
     * Receives the notification buttons' broadcasts for as long as the notification lives.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing cmd gives 0, which matches no case and is ignored. Cases 1 to 7 mirror the
            // buttons wired in findClick.
            switch (intent.getIntExtra("cmd", 0)) {
                case 1:
                    // Start only prompts when no recording is running; otherwise the press does
                    // nothing.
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
                    // Type 4 runs the helper activity's storage permission flow with screenshot
                    // wording.
                    BaseApplication.instance.openEmptyActivity(4);
                    break;
                case 5:
                    FloatCameraService.toggle(context);
                    break;
                case 6:
                // Both the home button (6) and a tap on the root layout (7) bring up the main
                // screen.
                case 7:
                    BaseApplication.instance.openMain();
                    break;
            }
        }
    };

    /**
     * Requires notificationManager to be set, which onCreate does first. Below API 26 this returns
     * null and creates no channel.
     */
    public String createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.record_service);
            String description = getString(R.string.recoding_function);
            // Low importance; the id channel01 is fixed and returned to the builder.
            this.notificationChannel = new NotificationChannel("channel01", name, NotificationManager.IMPORTANCE_LOW);
            this.notificationChannel.setDescription(description);
            this.notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(this.notificationChannel);
            // Reads the channel back so the field holds the copy the system stored.
            this.notificationChannel = this.notificationManager.getNotificationChannel("channel01");
            return "channel01";
        }
        return null;
    }

    private void ensureNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * All buttons share one action, so the cmd also serves as request code. With equal codes the
     * system would treat the PendingIntents as one and the last extra would win.
     */
    public PendingIntent createActionIntent(int cmd) {
        Intent intent = new Intent("EV_CAPTURE_ACTION_SYSTEM_BAR");
        intent.putExtra("cmd", cmd);
        return PendingIntent.getBroadcast(this, cmd, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Logged-in sessions pick between two layouts by the connected flag: notification_resume when
     * connected, notification_stop when not.
     */
    public RemoteViews createRemoteViews(boolean connected) {
        int layout = connected ? R.layout.notification_resume : R.layout.notification_stop;
        RemoteViews remoteViews = new RemoteViews(getPackageName(), layout);
        findClick(remoteViews);
        return remoteViews;
    }

    public RemoteViews createPlayRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_play);
        findClick(remoteViews);
        return remoteViews;
    }

    /**
     * Wires seven views to cmds 1 to 7, matching the receiver's switch; every layout built here
     * gets all seven.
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

    /**
     * Built on the application context, so the window needs an overlay type:
     * TYPE_APPLICATION_OVERLAY from API 26, TYPE_TOAST before. If building or showing throws, the
     * message falls back to a toast.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(R.string.tips);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.sure, null);
            AlertDialog alertDialog = builder.create();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            alertDialog.show();
        } catch (Exception e) {
            ToastUtils.INSTANCE.show(message);
        }
        // Restarts the service with a plain intent. That carries no extra_cmd, so onStartCommand
        // reads -1 and rebuilds the notification.
        startService(this.appContext, null);
    }

    public static boolean start(Context context) {
        startService(context, null);
        return true;
    }

    public static boolean startWithMessage(Context context, String message) {
        Intent intent = new Intent(context, GuarderService.class);
        // Cmd 5 makes onStartCommand pass msg to showToast.
        intent.putExtra("extra_cmd", 5);
        intent.putExtra("msg", message);
        startService(context, intent);
        return true;
    }

    /**
     * Opens the helper activity with the given type; onStartCommand passes 4.
     */
    private void runCommand(int type) {
        BaseApplication.instance.openEmptyActivity(type);
    }

    /**
     * With overlay permission, the message is drawn in a window of its own, so it shows over other
     * apps; without it, a normal toast is used.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showToast(String message) {
        Log.d(this.TAG, "messageToast: mssage=" + message);
        if (OverlayPermissionHelper.canDrawOverlays(this.appContext)) {
            final WindowManager windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
            final LinearLayout linearLayout = new LinearLayout(this.appContext);
            // The bottom padding lifts the text above the bottom edge, since the window is
            // anchored at the bottom centre.
            linearLayout.setPadding(0, 0, 0, this.screenSize.y / 5);
            TextView textView = new TextView(this.appContext);
            textView.setText(message);
            textView.setTextSize(14.0f);
            textView.setTextColor(ContextCompat.getColor(this.appContext, R.color.white_light));
            textView.setPadding(40, 20, 40, 20);
            textView.setBackgroundResource(R.drawable.shape_bg_btn_radiu);
            linearLayout.addView(textView);
            // Measuring with UNSPECIFIED specs lets the window be sized exactly to the padded
            // text.
            textView.measure(this.widthSpec, this.heightSpec);
            linearLayout.measure(this.widthSpec, this.heightSpec);
            this.layoutParams.width = linearLayout.getMeasuredWidth();
            this.layoutParams.height = linearLayout.getMeasuredHeight();
            // This overwrites the shared layoutParams for later calls as well.
            this.layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(linearLayout, this.layoutParams);
            // Remove the overlay toast after three seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(linearLayout);
                }
            }, 3000L);
            return;
        }
        ToastUtils.INSTANCE.show(message);
    }

    /**
     * A null intent becomes a plain intent with no extra_cmd, which leads to a notification
     * refresh.
     */
    public static void startService(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, GuarderService.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    /**
     * Cancels the old notification and builds a new one: button layouts when logged in, the play
     * layout otherwise. Below API 26, createChannel returns null and the builder gets no channel.
     * Any exception is logged and the method returns.
     */
    public void updateNotification(boolean loggedIn, boolean connected) {
        RemoteViews remoteViews;
        try {
            this.notificationManager.cancel(pid);
            if (loggedIn) {
                remoteViews = createRemoteViews(connected);
            } else {
                remoteViews = createPlayRemoteViews();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createChannel());
            builder.setSmallIcon(R.mipmap.logo);
            builder.setContentIntent(null);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            // In camera mode only a text line is shown, and the button views are not attached.
            if (BaseApplication.instance.isServiceEnabled()) {
                builder.setContentText(getString(R.string.camera_model));
            } else {
                builder.setContent(remoteViews);
            }
            Notification notification = builder.build();
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            this.notificationManager.notify(pid, notification);
            // Below API 26 the notification is only posted and startForeground is not called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(pid, notification);
            }
        } catch (Exception e) {
            Log.d(this.TAG, "createCustomNotification: error" + e.getMessage());
        }
    }

    private void initLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        // The overlay type from API 26; TYPE_SYSTEM_ALERT for older systems.
        this.layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key input and back presses stay with whatever is underneath the
        // overlay.
        this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        this.layoutParams.format = PixelFormat.TRANSPARENT;
        this.layoutParams.gravity = Gravity.CENTER;
        // Size 0 with UNSPECIFIED mode places no limit on the measured size.
        this.widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // screenSize and windowManager are set before anything else, and layoutParams only after
        // the notification is posted; showToast, reached later through onStartCommand, needs all
        // of them.
        this.appContext = getApplicationContext();
        this.windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.screenSize = new Point();
        this.windowManager.getDefaultDisplay().getSize(this.screenSize);
        setupNotification();
        // A start through startForegroundService must reach startForeground, whatever its code.
        updateNotification(BaseApplication.isLoggedIn(), BaseApplication.isConnected());
        initLayoutParams();
        // Registered for as long as the service lives, so notification buttons work only while it
        // runs.
        registerReceiver(this.actionReceiver, new IntentFilter("EV_CAPTURE_ACTION_SYSTEM_BAR"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before cancelling the notification.
        unregisterReceiver(this.actionReceiver);
        cancelNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is ignored here.
        if (intent == null) {
            return START_STICKY;
        }
        // A missing extra gives -1. Cmd 3 does nothing. Cmd 4 opens the helper activity, 5 shows
        // the overlay toast and 6 the error dialog. Any other value, -1 included, rebuilds the
        // notification.
        int cmd = intent.getIntExtra("extra_cmd", -1);
        if (cmd != 3) {
            if (cmd == 4) {
                runCommand(4);
            } else if (cmd != 5) {
                if (cmd == 6) {
                    showErrorDialog(intent.getStringExtra("msg"));
                } else {
                    updateNotification(BaseApplication.isLoggedIn(), BaseApplication.isConnected());
                }
            } else {
                showToast(intent.getStringExtra("msg"));
            }
        }
        return START_STICKY;
    }
}
