/*
 * Application-wide hub that keeps global references, tracks whether the app is in the foreground,
 * and launches app screens from outside activities. Each open method picks a target through
 * resolveTargetActivity by launchMode, then starts it at once or, when the app came forward less
 * than five seconds ago, posts the start after 300 ms plus that elapsed time. startActivityOf
 * brings the app's task forward and launches with NEW_TASK. The recording methods choose between
 * connecting, disconnecting and prompting from ConnectionManager's login and connection state,
 * starting GuarderService after changes.
 */
package com.example.ev_capture.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.ieway.evcapture.R;

import com.example.ev_capture.EmptyActivity;
import com.example.ev_capture.GuarderService;
import com.example.ev_capture.MainActivity;
import com.example.ev_capture.SettingLiveActivity;
import com.example.ev_capture.manager.CaptureManager;
import com.example.ev_capture.utils.ActivityLifecycleTracker;
import com.example.ev_capture.utils.LogUtils;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.ToastUtils;
import com.example.ev_capture.floatwindow.FloatTouchService;
import com.example.ev_capture.live.LandscapeActivity;
import com.example.ev_capture.live.PortraitActivity;
import com.example.ev_capture.live.ScreenActivity;
import com.hjq.permissions.OnPermissionCallback;
import com.remote.link.client.ConnectionManager;
import com.tamsiree.rxkit.RxTool;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.List;

public class BaseApplication extends BaseFrameApplication {

    /**
     * Set in onCreate; other classes and static code reach the application through it, so it is
     * null before onCreate runs.
     */
    public static BaseApplication instance;
    public static MainActivity mainActivity;
    public static FloatTouchService floatTouchService;
    /**
     * Millisecond time of the latest foreground transition, null until the first; the open methods
     * unbox it only when isForeground is true, which is set in the same callback.
     */
    public static Long lastForegroundTime;
    private boolean isForeground;
    private boolean serviceEnabled;
    /**
     * 1, 2 and 3 select the screen, portrait and landscape live screens; any other value keeps the
     * caller's fallback.
     */
    public int launchMode = 0;
    public Boolean recordingFlag = false;
    public Boolean streamingFlag = false;


    /**
     * Scans up to 100 running tasks for one whose top activity is in this package and, if the app
     * is foreground, moves it to front; the loop body runs once, ending by match or by the
     * fallback break. NEW_TASK is needed because this context is the application, not an activity.
     */
    private void startActivityOf(Class<?> clazz, int type) {
        ActivityManager hActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        boolean searching = true;
        Intent intent = null;
        while (searching) {
            for (ActivityManager.RunningTaskInfo info : hActivityManager.getRunningTasks(100)) {
                if (info.topActivity.getPackageName().equals(getPackageName())) {
                    if(isForeground) {
                        hActivityManager.moveTaskToFront(info.id, 0);
                    }
                    intent = new Intent(this, clazz);
                    searching = false;
                    break;
                }
            }
            if (searching) {
                intent = new Intent(this, clazz);
                break;
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void startActivityOf(Class<?> clazz) {
        startActivityOf(clazz, 0);
    }

    /**
     * Example: launchMode 2 returns PortraitActivity whatever the fallback; launchMode 0 with
     * MainActivity returns MainActivity.
     */
    private Class resolveTargetActivity(Class<?> fallback) {
        if (this.launchMode == 1) {
            return ScreenActivity.class;
        }
        if (this.launchMode == 2) {
            return PortraitActivity.class;
        }
        if (this.launchMode == 3) {
            return LandscapeActivity.class;
        }
        return fallback;
    }

    /**
     * Starts GuarderService on every call, whether the flag is turned on or off.
     */
    public void setServiceEnabled(boolean enabled) {
        this.serviceEnabled = enabled;
        GuarderService.start(instance);
    }

    private void registerActivityLifecycle() {
        // onForeground sets the flag and timestamp together, which the delay arithmetic in the
        // open methods relies on.
        new ActivityLifecycleTracker().register(this, new ActivityLifecycleTracker.ForegroundListener() {
            @Override
            public void onBackground() {
                isForeground = false;
            }

            @Override
            public void onForeground() {
                isForeground = true;
                lastForegroundTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Branches only on login: logged in refreshes the capture manager, otherwise opens it with a
     * null argument.
     */
    public void applyRecordingState(boolean recording) {
        if (ConnectionManager.getInstance().isLoggedIn()) {
            CaptureManager.getInstance().refresh();
        } else {
            CaptureManager.getInstance().open(null);
        }
    }

    public static boolean isLoggedIn() {
        return ConnectionManager.getInstance().isLoggedIn();
    }

    public static boolean isConnected() {
        return ConnectionManager.getInstance().isConnected();
    }

    /**
     * Acts as a toggle for a logged-in user: disconnected starts recording, connected disconnects
     * and restarts GuarderService; with no login it prompts through CaptureManager.
     */
    public void syncRecordingService() {
        if (isLoggedIn() && !isConnected()) {
            startRecording();
        } else if (isLoggedIn() && isConnected()) {
            ConnectionManager.getInstance().disconnect();
            GuarderService.start(instance);
        } else {
            CaptureManager.getInstance().prompt(null);
        }
    }

    /**
     * No-op unless logged in and not yet connected, so repeat calls while connected do nothing.
     */
    public void startRecording() {
        if (isLoggedIn() && !isConnected()) {
            ConnectionManager.getInstance().connect();
            GuarderService.start(instance);
        }
    }

    public void resumeIfNeeded() {
        if (isLoggedIn() && !isConnected()) {
            startRecording();
        }
    }

    /**
     * Needs mainActivity set; a permanent denial toasts a request to grant manually, any other
     * denial a failure toast, and a grant does nothing.
     */
    private void requestCameraPermission() {
        PermissionUtils.requestCamera(mainActivity, new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    ToastUtils.INSTANCE.show(getString(R.string.manually_granted_camera));
                } else {
                    ToastUtils.INSTANCE.show(getString(R.string.failed_camera_permission));
                }
            }

            @Override
            public void onGranted(List<String> permissions, boolean all) {
            }
        });
    }

    /**
     * Example: foreground 1200 ms ago gives a 1500 ms delay; 6000 ms ago gives 10 ms; not
     * foreground starts at once. The permission request always follows the launch.
     */
    public void openMainWithPermission() {
        final Class launchTarget = resolveTargetActivity(MainActivity.class);
        if (this.isForeground) {
            long elapsed = System.currentTimeMillis() - lastForegroundTime;
            long delay;
            if (elapsed > 5000) {
                delay = 10L;
            } else {
                delay = 300 + elapsed;
            }
            // new Handler() binds to the calling thread's looper, so these methods must run on a
            // thread that has one, such as the main thread.
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    startActivityOf(launchTarget);
                    requestCameraPermission();
                }
            }, delay);
        } else {
            startActivityOf(launchTarget);
            requestCameraPermission();
        }
    }

    /**
     * Same delay rule as openMainWithPermission, but past five seconds it starts synchronously
     * instead of posting a 10 ms delay.
     */
    public void openMain() {
        final Class launchTarget = resolveTargetActivity(MainActivity.class);
        if (this.isForeground) {
            long elapsed = System.currentTimeMillis() - lastForegroundTime;
            if (elapsed <= 5000) {
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivityOf(launchTarget);
                    }
                }, 300 + elapsed);
                return;
            }
        }
        startActivityOf(launchTarget);
    }

    public void openSettingLive() {
        final Class launchTarget = resolveTargetActivity(SettingLiveActivity.class);
        if (this.isForeground) {
            long elapsed = System.currentTimeMillis() - lastForegroundTime;
            if (elapsed <= 5000) {
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivityOf(launchTarget);
                    }
                }, 300 + elapsed);
                return;
            }
        }
        startActivityOf(launchTarget);
    }

    /**
     * Always targets EmptyActivity, ignoring launchMode, and passes type as the "type" extra.
     */
    public void openEmptyActivity(final int type) {
        if (this.isForeground) {
            long elapsed = System.currentTimeMillis() - lastForegroundTime;
            if (elapsed <= 5000) {
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivityOf(EmptyActivity.class, type);
                    }
                }, 300 + elapsed);
                return;
            }
        }
        startActivityOf(EmptyActivity.class, type);
    }

    /**
     * Returns roughly when the screen will be up: 500 ms when started now, elapsed plus 500 when
     * posted; e.g. elapsed 1000 posts at 1300 ms and returns 1500.
     */
    public long openMainDelayed(File snap) {
        final Class launchTarget = resolveTargetActivity(MainActivity.class);
        if (this.isForeground) {
            long elapsed = System.currentTimeMillis() - lastForegroundTime;
            if (elapsed > 5000) {
                startActivityOf(launchTarget);
                return 500L;
            }
            long delay = 300 + elapsed;
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    startActivityOf(launchTarget);
                }
            }, delay);
            return elapsed + 500;
        }
        startActivityOf(launchTarget);
        return 500L;
    }

    public boolean isForeground() {
        return this.isForeground;
    }

    public boolean isServiceEnabled() {
        return this.serviceEnabled;
    }

    @Override
    public void onCreate() {
        // super.onCreate already runs onInitData before instance is set on the next line, so
        // onInitData overrides must not rely on instance.
        super.onCreate();
        instance = this;
        AppPreferences.init(this);
        ToastUtils.INSTANCE.init(this);
        RxTool.init(this);
        registerActivityLifecycle();
        UMConfigure.preInit(this, null, null);
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        LogUtils.log("BaseApplication onInitData");
    }

    @Override
    protected void onInitDataThread() {
        super.onInitDataThread();
        LogUtils.log("BaseApplication onInitDataThread");
    }
}
