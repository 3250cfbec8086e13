/*
 * Shows the camera preview in a floating overlay window and reacts to commands sent by Intent.
 * Static helpers put a command code under EXTRA_CMD and start the service, and onStartCommand
 * applies that command to the FloatCameraWindow held here. onCreate sizes the window to a third of
 * the shorter screen side and adds it when overlay permission allows. Camera and overlay
 * permission are checked again on every command. The static serviceRunning flag, the
 * CAMERA_PREV_MODE preference and an event.receiver.float_btn broadcast report whether the preview
 * is on. A touch listener drags or, in resize mode, resizes the window, and updatePosition keeps
 * it on screen and stores the position used after rotation.
 */
package com.example.ev_capture.floatwindow.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import cn.ieway.evcapture.R;

import com.example.ev_capture.MainActivity;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.application.AppPreferences;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.ToastUtils;
import com.hjq.permissions.XXPermissions;

public class FloatCameraService extends Service {
    /**
     * Static flag read by toggle to choose between stopping and showing. It is set true in
     * onCreate and when CMD_HIDE_SHOW makes the window visible, and false on CMD_HIDE and in
     * onDestroy.
     */
    public static boolean serviceRunning;

    private static final String EXTRA_CMD = "extra_cmd";
    /**
     * Command codes sent under EXTRA_CMD. A start without the extra reads as -1 and matches none,
     * so it only runs the permission check and window creation.
     */
    private static final int CMD_RESIZE = 1;
    private static final int CMD_HIDE = 2;
    private static final int CMD_REFRESH_SIZE = 3;
    private static final int CMD_HIDE_SHOW = 4;

    private FloatCameraWindow cameraWindow;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * savedX and savedY are the last clamped position written by updatePosition; a new window
     * starts there, and rotation rescales them. orientation is the last configuration orientation
     * seen.
     */
    private int savedX, savedY, orientation;
    /**
     * These sizes are static, so they outlive a service instance, but onCreate recomputes them
     * from the screen; the resize gesture also writes the user's chosen size here.
     */
    private static int floatWidth = 300;
    private static int floatHeight = 300;
    /**
     * Upper bound for a resized width; the lower bound is 2/5 of it.
     */
    private static int maxFloatWidth = 600;
    private boolean resizeMode = false;
    Point screenSize = new Point();

    /**
     * Sends CMD_HIDE, using the application instance when context is null. If the service was not
     * running, it is created first, so the window may be built and then hidden at once. Always
     * returns true.
     */
    public static boolean hideWindow(Context context) {
        if (context == null) context = BaseApplication.instance;
        Intent intent = new Intent(context, FloatCameraService.class);
        intent.putExtra(EXTRA_CMD, CMD_HIDE);
        context.startService(intent);
        return true;
    }

    /**
     * Returns true only when a show command was sent. A launchMode above 1 blocks the feature with
     * a toast, and a running service is stopped instead. Otherwise both overlay and camera
     * permission are required, and if either is missing, openEmptyActivity(5) is called instead.
     */
    public static boolean toggle(Context context) {
        if (context == null) context = BaseApplication.instance;
        if (BaseApplication.instance.launchMode > 1) {
            ToastUtils.INSTANCE.show(context.getString(R.string.function_used));
            return false;
        }

        if (serviceRunning) {
            context.stopService(new Intent(BaseApplication.instance, FloatCameraService.class));
            return false;
        }

        if (XXPermissions.isGranted(context, Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                XXPermissions.isGranted(context, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(context, FloatCameraService.class);
            intent.putExtra(EXTRA_CMD, CMD_HIDE_SHOW);
            context.startService(intent);
            return true;
        } else {
            BaseApplication.instance.openEmptyActivity(5);
            return false;
        }

    }

    /**
     * Only arms resize mode, so the next drag on the window resizes it instead of moving it.
     */
    public static void toggleZoom(Context context) {
        if (context == null) context = BaseApplication.instance;
        Intent intent = new Intent(context, FloatCameraService.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CMD, CMD_RESIZE);
        context.startService(intent);
    }

    /**
     * Asks the service to refit the window height to the camera preview's proportions while
     * keeping the current width.
     */
    public static void recreateWindow(Context context)
    {
        if (context == null) context = BaseApplication.instance;
        Intent intent = new Intent(context, FloatCameraService.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CMD, CMD_REFRESH_SIZE);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        // Example: a 1080x2340 screen gives a 360x360 window and a maximum width of 720.
        floatWidth = floatHeight = Math.min(screenSize.x / 3, screenSize.y / 3);
        maxFloatWidth = Math.min(screenSize.x / 3 * 2, screenSize.y / 3 * 2);
        // From API 23 overlay permission can be missing at runtime. If it is, the window is not
        // created here, and onStartCommand stops the service; a start after the grant creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showWindowIfPermitted();
        }
        else showWindow();
        // The orientation is recorded, and serviceRunning is set, even when the window is not
        // added yet because overlay permission is still pending.
        orientation = getResources().getConfiguration().orientation;
        serviceRunning = true;
        AppPreferences.putBoolean(BaseApplication.instance, "CAMERA_PREV_MODE", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service; it carries no
        // command and is ignored.
        if (intent == null) return START_STICKY;
        // Camera permission is checked again on every command, and the service stops itself if it
        // is not granted, or if it has no window yet and may not add one.
        if (!XXPermissions.isGranted(BaseApplication.instance, Manifest.permission.CAMERA)
                || cameraWindow == null && !XXPermissions.isGranted(BaseApplication.instance, Manifest.permission.SYSTEM_ALERT_WINDOW))
        {
            stopSelf();
            return START_STICKY;
        }
        // Covers a service whose onCreate did not add a window; the check above ensures overlay
        // permission is granted by now.
        if (cameraWindow == null) showWindow();
        int cmd = intent.getIntExtra(EXTRA_CMD, -1);
        // Only the flag changes here. The window changes on the next ACTION_MOVE, and ACTION_UP or
        // ACTION_CANCEL clears the flag again.
        if (cmd == CMD_RESIZE) {
            resizeMode = true;
            return START_STICKY;
        } else if (cmd == CMD_HIDE) {
            // Hiding closes the camera and sets the view GONE but keeps the service and its
            // window, so a later CMD_HIDE_SHOW can reopen it.
            serviceRunning = false;
            cameraWindow.closeCamera();
            cameraWindow.setVisibility(View.GONE);
            return START_STICKY;
        } else if (cmd == CMD_REFRESH_SIZE) {
            Size previewSize = cameraWindow.getPreviewSize();
            // The preview size can be null, for example before the camera reports one; the window
            // is then left unchanged.
            if (previewSize == null) return START_STICKY;

            float ratio;
            int reverseRatio;
            // ratio takes the long side and reverseRatio the short side, so the height is at least
            // the width. Example: a 1920x1080 preview with width 360 gives height
            // (int)(1920/1080*360) = 640.
            if (previewSize.getWidth() > previewSize.getHeight()) {
                ratio = previewSize.getWidth();
                reverseRatio = previewSize.getHeight();
            } else {
                ratio = previewSize.getHeight();
                reverseRatio = previewSize.getWidth();
            }
            floatHeight = (int) (ratio / reverseRatio * floatWidth);
            layoutParams.width = floatWidth;
            layoutParams.height = floatHeight;
            // The resize gesture reads aspectRatio to derive width from height; only this command
            // refreshes it.
            aspectRatio = (float) layoutParams.width / layoutParams.height;
            cameraWindow.setWindowSize(layoutParams.width, layoutParams.height);
            windowManager.updateViewLayout(cameraWindow, layoutParams);
            return START_STICKY;
        } else if (cmd == CMD_HIDE_SHOW) {
            // The camera is opened on every show command, even when the window is already visible.
            cameraWindow.openCamera();

            if (cameraWindow.getVisibility() == View.GONE) {
                cameraWindow.setVisibility(View.VISIBLE);
                serviceRunning = true;
            }

            // Tells receivers in this package that the camera float is on; onDestroy sends the
            // same action with state false.
            Intent intent1 = new Intent("event.receiver.float_btn");
            intent1.setPackage(BaseApplication.instance.getPackageName());
            intent1.putExtra("type", "cam");
            intent1.putExtra("state", true);
            sendBroadcast(intent1);
            return START_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only when the orientation has really changed and the window is attached. It then
        // re-reads the real screen size, refits the height as CMD_REFRESH_SIZE does, and moves the
        // window.
        super.onConfigurationChanged(newConfig);
        if (cameraWindow == null) return;
        if (orientation == newConfig.orientation) return;
        if (!cameraWindow.isAttachedToWindow()) return;
        orientation = newConfig.orientation;

        windowManager.getDefaultDisplay().getRealSize(screenSize);
        Size previewSize = cameraWindow.getPreviewSize();
        if (previewSize == null) return;
        float ratio;
        int reverseRatio;
        if (previewSize.getWidth() > previewSize.getHeight()) {
            ratio = previewSize.getWidth();
            reverseRatio = previewSize.getHeight();
        } else {
            ratio = previewSize.getHeight();
            reverseRatio = previewSize.getWidth();
        }
        floatHeight = (int) (ratio / reverseRatio * floatWidth);

        layoutParams.width = floatWidth;
        layoutParams.height = floatHeight;
        windowManager.updateViewLayout(cameraWindow, layoutParams);
        // Rescales the stored position to the new screen proportions. Example: savedX 200 after
        // rotating to 2340x1080 becomes 200*2340/1080 = 433 by integer division.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.x = savedX * screenSize.x / screenSize.y;
            layoutParams.y = savedY * screenSize.y / screenSize.x;
        }
        cameraWindow.setWindowSize(layoutParams.width, layoutParams.height);
        cameraWindow.onOrientationChanged();
        // updatePosition clamps the rescaled position to the new screen and stores it as the saved
        // position.
        updatePosition();
    }

    @Override
    public void onDestroy() {
        Intent intent = new Intent("event.receiver.float_btn");
        intent.setPackage(BaseApplication.instance.getPackageName());
        intent.putExtra("type", "cam");
        intent.putExtra("state", false);
        sendBroadcast(intent);
        super.onDestroy();
        // The window can be null when the service ends before overlay permission was ever granted.
        if (cameraWindow != null) {
            cameraWindow.closeCamera();
            windowManager.removeView(cameraWindow);
        }
        windowManager = null;
        cameraWindow = null;
        serviceRunning = false;
        AppPreferences.putBoolean(BaseApplication.instance, "CAMERA_PREV_MODE", false);
    }

    /**
     * Adds the window only with overlay permission. Otherwise it asks the main activity, if one
     * exists, to request permission; a later command adds the window once the permission is
     * granted.
     */
    protected void showWindowIfPermitted() {
        if (XXPermissions.isGranted(BaseApplication.instance, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            showWindow();
        } else {
            MainActivity mainActivity = BaseApplication.mainActivity;
            if (mainActivity == null) return;
            PermissionUtils.requestOverlayPermission(mainActivity, true);
        }
    }

    /**
     * Width over height of the window. It starts at 1 for the square default size and is updated
     * only by CMD_REFRESH_SIZE.
     */
    private float aspectRatio = 1;
    /**
     * Set when a move or resize handled the gesture. ACTION_UP then consumes the event, so the
     * window's click listener does not also fire.
     */
    boolean dragged = false;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downOffsetX;
        private float downOffsetY;
        private float downRawX;
        private float downRawY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (cameraWindow == null) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The offset is the press point inside the window's layout, so later raw
                    // positions minus it keep the finger on the same spot while dragging.
                    // Returning false lets the view track the press, so a tap can still become a
                    // click.
                    downOffsetX = event.getX() + cameraWindow.getLeft();
                    downOffsetY = event.getY() + cameraWindow.getTop();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // x and y are the distance moved since the press. In move mode, squared
                    // distances within the touch slop are left to the view, so small jitter still
                    // counts as a tap.
                    int x = (int) (event.getRawX() - downRawX), y = (int) (event.getRawY() - downRawY);
                    if (resizeMode) {
                        // The new size is the touch point measured from the window's top-left
                        // corner, so dragging toward the bottom right enlarges it.
                        int width = (int) (event.getX() - cameraWindow.getLeft());
                        int height = (int) (event.getY() - cameraWindow.getTop());
                        // The axis that grew more drives the size, and the other axis follows the
                        // aspect ratio. Example: a 300x400 window touched at 330x480 gives 300/330
                        // = 0.91 > 400/480 = 0.83, so the height stays 480 and the width becomes
                        // 480*0.75 = 360.
                        if ((float) layoutParams.width / width > (float) layoutParams.height / height) {
                            width = (int) ((float) height * aspectRatio);
                        } else {
                            height = (int) ((float) (width * layoutParams.height) / layoutParams.width);
                        }
                        // Resize steps are throttled to at most one every 30 ms.
                        if (System.currentTimeMillis() - lastResizeTime > 30) {
                            lastResizeTime = System.currentTimeMillis();
                            // Only accept widths between 2/5 of the maximum and the maximum
                            if (width >= maxFloatWidth * 2 / 5 && width <= maxFloatWidth) {
                                // Example: with maxFloatWidth 720, widths from 288 to 720 are
                                // accepted; other widths leave the size unchanged.
                                layoutParams.width = width;
                                layoutParams.height = height;
                                floatWidth = width;
                                floatHeight = height;
                                cameraWindow.setWindowSize(floatWidth, floatHeight);
                            }
                            // Runs even when the width was rejected, reapplying the unchanged
                            // parameters.
                            windowManager.updateViewLayout(cameraWindow, layoutParams);
                            dragged = true;
                        }
                        // During a resize gesture, every move is consumed, whatever its distance.
                        return true;
                    } else if (x * x + y * y > touchSlopSquared) {
                        // The new corner is the raw touch point minus the press offset;
                        // updatePosition clamps it to the screen and stores it at every step.
                        layoutParams.x = (int) (event.getRawX() - downOffsetX);
                        layoutParams.y = (int) (event.getRawY() - downOffsetY);
                        updatePosition();
                        dragged = true;
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Up or cancel ends resize mode, so one toggleZoom arms a single gesture. A
                    // drag consumes the event to suppress the click, while a plain tap returns
                    // false so the click listener can run handleClick.
                    downOffsetX = downOffsetY = 0;
                    resizeMode = false;
                    if (dragged) {
                        dragged = false;
                        return true;
                    }
                    updatePosition();
                    return false;
            }
            return false;
        }
    };

    /**
     * Clamps the top-left corner so the whole window stays within screenSize, stores it in savedX
     * and savedY, and applies the layout. Example: a 360-wide window at x 900 on a 1080-wide
     * screen moves to 720. It needs the layoutParams and cameraWindow set up by showWindow.
     */
    private void updatePosition() {
        if (layoutParams.x < 0)
            layoutParams.x = 0;
        else if (layoutParams.x > screenSize.x - layoutParams.width) {
            layoutParams.x = screenSize.x - layoutParams.width;
        }

        if (layoutParams.y < 0)
            layoutParams.y = 0;
        else if (layoutParams.y > screenSize.y - layoutParams.height) {
            layoutParams.y = screenSize.y - layoutParams.height;
        }
        savedX = layoutParams.x;
        savedY = layoutParams.y;
        windowManager.updateViewLayout(cameraWindow, layoutParams);
    }

    private void showWindow() {
        Log.d("FloatCameraService", "showWindow: ");
        // Each call builds a new window and new layout parameters, and savedX and savedY put the
        // window where the last one was.
        cameraWindow = new FloatCameraWindow(BaseApplication.instance.getApplicationContext());
        cameraWindow.setWindowSize(floatWidth, floatHeight);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = savedX;
        layoutParams.y = savedY;
        // The system touch slop is squared once here, so ACTION_MOVE can compare squared distances
        // without a square root.
        touchSlopSquared = ViewConfiguration.get(BaseApplication.instance.getApplicationContext()).getScaledTouchSlop();
        touchSlopSquared *= touchSlopSquared;
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        //  Set window flags, such as touchable, focusable
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Because the window never takes focus, key input stays with whatever is below it;
        // FLAG_LAYOUT_NO_LIMITS allows placement beyond the screen edges, which updatePosition
        // then limits.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        //  Specify the popup gravity: top left corner of screen
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = floatWidth;
        layoutParams.height = floatHeight;
        cameraWindow.setOnTouchListener(touchListener);
        cameraWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraWindow.handleClick();
            }
        });
        // addView fails without overlay permission; each caller either checks that permission
        // first or runs below API 23.
        windowManager.addView(cameraWindow, layoutParams);
    }

    /**
     * Square of the system touch slop in pixels, set by showWindow before the touch listener is
     * attached.
     */
    int touchSlopSquared;
    /**
     * Time of the last applied resize step, used for the 30 ms throttle.
     */
    long lastResizeTime;
}
