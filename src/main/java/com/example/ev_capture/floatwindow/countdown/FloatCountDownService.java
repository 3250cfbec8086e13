/*
 * Shows a full-screen countdown of digit images and then starts screen capture through
 * CaptureManager. startCountDown sends command 1 with a number of seconds, and runCountDown adds
 * the overlay. A CountDownHandler message loop then decrements remaining once per interval and
 * swaps the image, until the value drops below zero; it then removes the overlay and posts the
 * start message. Without overlay permission the countdown is skipped and capture starts after 2.5
 * s. The counting flag blocks a second start while a count runs and tells onDestroy whether the
 * overlay is still attached.
 */
package com.example.ev_capture.floatwindow.countdown;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.manager.CaptureManager;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.ToastUtils;
import com.hjq.permissions.XXPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FloatCountDownService extends Service {


    public FloatCountDownService() {
    }

    /**
     * Delay in ms between ticks after the first one; the first tick comes 100 ms after the overlay
     * is added.
     */
    private int interval = 1000;//每次减1的间隔
    private int remaining = 0;
    private Handler handler;
    private ImageView countDownImage;
    // 图片ID列表
    private List<Integer> imageIds = new ArrayList<Integer>() {{
        add(R.drawable.ic_count_down_1);
        add(R.drawable.ic_count_down_2);
        add(R.drawable.ic_count_down_3);
        add(R.drawable.ic_count_down_4);
        add(R.drawable.ic_count_down_5);
    }};
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View floatView;
    private Context context;
    /**
     * True from runCountDown until the overlay is removed at the end of the count. It makes
     * onStartCommand ignore a repeated start, and tells onDestroy that floatView is attached.
     */
    private boolean counting;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        initView();
        handler = new CountDownHandler(this);
    }

    private void initView() {
        windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        // The default LayoutParams size is MATCH_PARENT in both directions, and no size is set, so
        // the overlay covers the screen.
        layoutParams = new WindowManager.LayoutParams();
        floatView = LayoutInflater.from(this).inflate(R.layout.float_count_down_view, null);
        countDownImage = (ImageView) floatView.findViewById(R.id.iv_count_down);
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        //设置窗口焦点属性
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // These flags are added to FLAG_NOT_FOCUSABLE, which leaves key input with the windows
        // underneath.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;
        floatView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_transparent_4c));
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Stops the service directly; onDestroy then cancels any pending tick or capture start, and
     * removes the overlay if a count is running.
     */
    public static void stopCountDown(Context context) {
        if (context == null) {
            context = BaseApplication.instance;
        }
        Intent intent = new Intent(context, FloatCountDownService.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_cmd", 2);
        context.stopService(intent);
    }

    /**
     * Uses a plain startService; onStartCommand ignores the request while a count is already
     * running.
     */
    public static void startCountDown(Context context, int time) {
        if (context == null) {
            context = BaseApplication.instance;
        }
        Intent intent = new Intent(context, FloatCountDownService.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_cmd", 1);
        intent.putExtra("time", time);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        int mCmd = intent.getIntExtra("extra_cmd", -1);
        switch (mCmd) {
            case 1:
                if (counting) return START_STICKY;
                // Each tick decrements first and then indexes imageIds, so time is expected to be
                // 0..5. For example, time 3 shows digits 3, 2 and 1. A value of 0, or the -1
                // default, goes below zero on the first tick, so the overlay is removed and
                // capture starts right away.
                remaining = intent.getIntExtra("time", -1);
                runCountDown();
                break;
            case 2:
                stopSelf();
                break;
            default:
                break;
        }
        return Service.START_STICKY;
    }

    private static class CountDownHandler extends Handler {
        // 使用弱引用避免持有Service强引用导致的内存泄漏
        private final WeakReference<FloatCountDownService> serviceRef;

        public CountDownHandler(FloatCountDownService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // If the service has already been collected, the message is dropped.
            FloatCountDownService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 101:
                    service.remaining -= 1;
                    // After the tick that showed digit 1 (index 0), the next decrement gives -1.
                    // The overlay is removed, counting is cleared, and the start message follows
                    // 100 ms later.
                    if (service.remaining < 0) {
                        service.windowManager.removeView(service.floatView);
                        Message obtain = Message.obtain();
                        obtain.what = 100;
                        service.handler.sendMessageDelayed(obtain, 100);
                        service.counting = false;
                        return;
                    }
                    Message message = Message.obtain();
                    message.what = 101;
                    service.countDownImage.setImageResource(service.imageIds.get(service.remaining));
                    service.handler.sendMessageDelayed(message, service.interval);
                    break;
                case 100:
                    // When PermissionUtils.isBlocked() returns true, the handler returns without
                    // starting capture or stopping the service.
                    if (PermissionUtils.isBlocked()) return;
                    if (BaseApplication.mainActivity != null) {
                        // With false, the task is moved to the back only when mainActivity is the
                        // root of its task.
                        BaseApplication.mainActivity.moveTaskToBack(false);
                    }
                    CaptureManager.getInstance().startCapture(null);
                    // The service ends itself once capture has been requested.
                    service.stopSelf();
                    break;
            }
        }
    }

    private void runCountDown() {
        Log.d("EVCapture", "[FloatCountDownService] startCountDown: ");
        // When isBlocked() returns true, nothing is scheduled and counting stays false, so a later
        // start command can try again.
        if (PermissionUtils.isBlocked()) return;
        counting = true;
        // When XXPermissions.a returns false, no overlay is added. Capture starts after 2.5 s, and counting
        // is cleared at once.
        if (!XXPermissions.isGranted(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            ToastUtils.INSTANCE.show(getString(R.string.begin_capture));
            Message message = Message.obtain();
            message.what = 100;
            handler.sendMessageDelayed(message, 2500);
            counting = false;
        } else {
            Message message = Message.obtain();
            message.what = 101;
            // The overlay is attached before the first tick, which arrives 100 ms later and shows
            // the first digit.
            windowManager.addView(floatView, layoutParams);
            handler.sendMessageDelayed(message, 100);
        }
    }

    @Override
    public void onDestroy() {
        // A stop mid-count takes the overlay down and drops the pending ticks and capture start.
        handler.removeCallbacksAndMessages(null);
        // floatView is attached only while counting is true, and WindowManager.removeView throws
        // for a view that is not attached.
        if (counting) windowManager.removeView(floatView);
        super.onDestroy();
    }

}
