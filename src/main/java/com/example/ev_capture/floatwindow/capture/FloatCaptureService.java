/*
 * Shows a full-screen overlay after a recording is saved, with play, edit, share, delete and VIP
 * controls for that video. The window is built and added hidden in onCreate, then made visible
 * when startCapture delivers command 1 with a path; command 2 or stopCapture ends the service. The
 * videoPath field, set by command 1, drives every button. Edit, play and VIP clicks become
 * package-scoped broadcasts for other parts of the app to handle, while share and delete are
 * carried out here. The static isRunning flag is set once onCreate has added the window and is
 * cleared in onDestroy.
 */
package com.example.ev_capture.floatwindow.capture;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.member.MemberChecker;
import com.example.ev_capture.utils.FileUtils;
import com.example.ev_capture.utils.ShareUtils;
import com.example.ev_capture.utils.ToastUtils;
import com.hjq.permissions.XXPermissions;

import java.io.File;

public class FloatCaptureService extends Service implements View.OnClickListener {
    /**
     * Set only after onCreate has added the overlay, and cleared in onDestroy; stopCapture reads
     * it to skip stopService when the service is not running.
     */
    public static boolean isRunning = false;

    public FloatCaptureService() {
        new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    //悬浮窗根布局
    private ConstraintLayout rootView;
    private ImageView exitMenuView;
    //占位
    private ImageView placeholderView;
    //编辑
    private ImageView editView;
    //分享
    private ImageView shareView;
    //删除
    private ImageView deleteView;
    private LinearLayout vipTipsView;

    /**
     * Starts as an empty string, so the isEmpty checks in showFloatWindow, deleteVideo and onClick
     * treat "no command received yet" as a missing path.
     */
    private String videoPath = "";

    /**
     * Real display size, including system bars, read once in onCreate and used for the overlay
     * size and the 10% side padding.
     */
    private int screenWidth;
    private int screenHeight;

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowManagerParams = null;
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Without overlay permission the service stops before any view is built, so windowManager
        // stays null and isRunning stays false.
        if (!Settings.canDrawOverlays(context) || !XXPermissions.isGranted(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            stopSelf();
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        initView();
        addFloatView();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8.0+ startCapture uses startForegroundService, which obliges the service to
        // call startForeground soon after starting; this runs on every start command, and creating
        // a channel that already exists with the same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "package_name";
            String CHANNEL_ONE_NAME = "Complete Background Service";
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, CHANNEL_ONE_ID)
                    .setSmallIcon(R.mipmap.logo)
                    .setWhen(System.currentTimeMillis())
                    .setContentText("录制完成").build();
            startForeground(1, notification);
        }

        // START_STICKY lets the system restart the service with a null intent; such a restart
        // carries no command and is ignored.
        if (intent == null) {
            return START_STICKY;
        }
        // Command 1 from startCapture stores the path and shows the window, and command 2 stops
        // the service. Any other value, including the -1 default for a missing extra, is ignored.
        int mCmd = intent.getIntExtra("extra_cmd", -1);
        switch (mCmd) {
            case 1:
                videoPath = intent.getStringExtra("path");
                showFloatWindow();
                break;
            case 2:
                stopSelfService();
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Returns true without touching the service when isRunning is false. Otherwise it returns what
     * stopService reports, which is true when a running service was asked to stop. A null context
     * falls back to the application instance.
     */
    public static boolean stopCapture(Context context) {
        if (!isRunning) return true;
        if (context == null) {
            context = BaseApplication.instance;
        }
        return context.stopService(new Intent(BaseApplication.instance, FloatCaptureService.class));
    }

    /**
     * Always returns true, so the result does not tell whether the service started. On Android
     * 8.0+ the service is started in the foreground, and onStartCommand answers with
     * startForeground.
     */
    public static boolean startCapture(Context context, String path) {
        if (context == null) {
            context = BaseApplication.instance;
        }
        Intent intent = new Intent(context, FloatCaptureService.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_cmd", 1);
        intent.putExtra("path", path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    private void initView() {
        rootView = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.float_capture_view, null);
        // Insets the content by 10% of the screen width on each side; for example, a 1080 px wide
        // screen gets 108 px of padding on the left and on the right.
        rootView.setPadding((int) (screenWidth * 0.1), 0, (int) (screenWidth * 0.1), 0);
        exitMenuView = rootView.findViewById(R.id.iv_exit_menu);
        placeholderView = rootView.findViewById(R.id.iv_placeholder);
        ImageView imageView = rootView.findViewById(R.id.iv_placeholder_play);
        editView = rootView.findViewById(R.id.iv_edit);
        shareView = rootView.findViewById(R.id.iv_share);
        deleteView = rootView.findViewById(R.id.iv_del);
        vipTipsView = rootView.findViewById(R.id.vip_tips);
        // Members do not see the VIP prompt, but it still gets a click listener below.
        if (MemberChecker.isVip()) {
            vipTipsView.setVisibility(View.GONE);
        }
        exitMenuView.setOnClickListener(this);
        placeholderView.setOnClickListener(this);
        editView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        vipTipsView.setOnClickListener(this);
        onViewCreated();
    }

    private void onViewCreated() {
    }

    private void addFloatView() {
        // The window is sized to the full real screen and added now, but left GONE, so
        // showFloatWindow only has to change its visibility. No FLAG_NOT_FOCUSABLE is set, so the
        // window can take focus while it is visible.
        windowManagerParams = new WindowManager.LayoutParams();
        // From Android 8.0, overlays must use TYPE_APPLICATION_OVERLAY; older releases use the
        // phone window type.
        windowManagerParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        //设置可以显示在状态栏上
        windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowManagerParams.gravity = Gravity.CENTER;
        //设定悬浮窗口长宽数据
        windowManagerParams.width = screenWidth;
        windowManagerParams.height = screenHeight;
        windowManagerParams.format = PixelFormat.RGBA_8888;
        rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_transparent_4c));
        windowManager.addView(rootView, windowManagerParams);
        rootView.setVisibility(View.GONE);
    }

    private void showFloatWindow() {
        if (videoPath.isEmpty()) {
            stopSelfService();
            return;
        }
        // Permission is checked again because it can be withdrawn after onCreate; in that case the
        // user only sees a toast, and the service stops.
        if (!Settings.canDrawOverlays(context) || !XXPermissions.isGranted(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            ToastUtils.INSTANCE.show(getString(R.string.content_save_video_result));
            stopSelfService();
            return;
        }
        // The thumbnail is decoded 800 ms later on the main thread through the view's handler,
        // while the window becomes visible at once and the placeholder image is replaced when
        // decoding finishes.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoPath != null || !videoPath.isEmpty()) {
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 2);
                    if (placeholderView instanceof ImageView && bitmap != null) {
                        placeholderView.setImageBitmap(bitmap);
                    }
                }
            }
        }, 800);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * If FileUtils.deleteFile returns false, nothing happens and the window stays open. On success
     * the service stops, a toast confirms the deletion, and an app-local broadcast with value 1
     * announces it.
     */
    private void deleteVideo() {
        if (videoPath.isEmpty()) {
            stopSelfService();
            ToastUtils.INSTANCE.show(getString(R.string.path_not_exist));
            return;
        }
        if (FileUtils.deleteFile(videoPath)) {
            stopSelfService();
            ToastUtils.INSTANCE.show(getString(R.string.file_del_success));
            Intent intent = new Intent("event.receiver.capture_video");
            intent.setPackage(getPackageName());
            intent.putExtra("value", 1);
            sendBroadcast(intent);
        }
    }

    private void stopSelfService() {
        stopSelf();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Cases that assign intent break out to the shared broadcast at the end; cases that return
        // handle their own outcome.
        switch (v.getId()) {
            case R.id.iv_exit_menu:
                stopSelfService();
                return;
            case R.id.vip_tips:
                intent = new Intent("event.receiver.vip");
                break;
            case R.id.iv_edit:
                if (videoPath.isEmpty()) {
                    stopSelfService();
                    ToastUtils.INSTANCE.show(getString(R.string.path_not_exist));
                    return;
                }
                intent = new Intent("event.receiver.edit");
                intent.putExtra("path", videoPath);
                break;
            case R.id.iv_share:
                if (videoPath.isEmpty()) {
                    stopSelfService();
                    ToastUtils.INSTANCE.show(getString(R.string.path_not_exist));
                    return;
                }
                // Share stops the service at once. The share sheet is posted on a main-thread
                // Handler after the delay returned by openMainDelayed, and it uses the application
                // instance, so it does not depend on this service staying alive. If the file is
                // missing, the window just closes.
                File videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    long openMainDelayed = BaseApplication.instance.openMainDelayed(videoFile);
                    Log.d("LiveSettings", "onClick:time = " + openMainDelayed);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShareUtils.shareFile(BaseApplication.instance, "video/*", videoPath);
                        }
                    }, openMainDelayed);
                }
                stopSelfService();
                return;
            case R.id.iv_placeholder_play:
            case R.id.iv_placeholder:
                if(videoPath.isEmpty()){
                    stopSelfService();
                    ToastUtils.INSTANCE.show(getString(R.string.path_not_exist));
                    return;
                }
                intent = new Intent("event.receiver.play");
                intent.putExtra("path", videoPath);
                break;
            case R.id.iv_del:
                deleteVideo();
                return;
            default:
                return;
        }
        // setPackage keeps the edit, play and VIP broadcasts inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void removeFloatView() {
        // Passing true also removes the foreground notification posted in onStartCommand.
        stopForeground(true);
        // the view is never added when the overlay permission was missing in onCreate
        if (windowManager != null) {
            windowManager.removeView(rootView);
            // Clearing the field makes a second call skip removeView.
            windowManager = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFloatView();
        isRunning = false;
    }
}
