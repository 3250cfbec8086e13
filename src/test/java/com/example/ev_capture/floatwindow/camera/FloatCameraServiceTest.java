/*
 * Tests FloatCameraService and its FloatCameraWindow overlay on a 1080 × 1920 px screen with two
 * shadow cameras. Back camera "0" offers one 1024 square size; front camera "1" offers 1920 ×
 * 1080, 1280 × 960 and 640 × 480. Robolectric draws nothing, so start attaches a SurfaceTexture
 * and calls onSurfaceTextureAvailable itself before handing the next queued start intent to the
 * service. The tests follow toggling on and off, refusals without camera or overlay permission,
 * preview-size choice, and dragging and resizing the window. serviceRunning, the main-activity
 * reference and launchMode are reset around each test.
 */
package com.example.ev_capture.floatwindow.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.example.ev_capture.EmptyActivity;
import com.example.ev_capture.application.AppPreferences;
import com.example.ev_capture.application.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import cn.ieway.evcapture.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloatCameraServiceTest {
    private Application app;
    private ServiceController<FloatCameraService> sc;
    /**
     * The overlay window, taken as the first view added to the window manager.
     */
    private FloatCameraWindow w;

    @Before
    public void up() {
        app = RuntimeEnvironment.getApplication();
        FloatCameraService.serviceRunning = false;
        BaseApplication.mainActivity = null;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cam("0", LENS_FACING_BACK, new Size(1024, 1024));
        cam("1", LENS_FACING_FRONT, new Size(1920, 1080), new Size(1280, 960), new Size(640, 480));
    }

    @After
    public void down() {
        FloatCameraService.serviceRunning = false;
        BaseApplication.instance.launchMode = 0;
    }

    /**
     * Builds a stream configuration map of the given output sizes and registers it, with the lens
     * facing, on the shadow CameraManager under id.
     */
    private void cam(String id, int facing, Size... sizes) {
        StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : sizes) b.addOutputSize(s);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(LENS_FACING, facing);
        shadowOf(c).set(SCALER_STREAM_CONFIGURATION_MAP, b.build());
        shadowOf((CameraManager) app.getSystemService(Application.CAMERA_SERVICE)).addCamera(id, c);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the newest broadcast and fails unless it is a float_btn event, whose state extra
     * tells whether the float camera is on.
     */
    private Intent lastFloatBtn() {
        List<Intent> b = shadowOf(app).getBroadcastIntents();
        Intent i = b.get(b.size() - 1);
        assertEquals("event.receiver.float_btn", i.getAction());
        return i;
    }

    private WindowManager.LayoutParams lp() {
        return (WindowManager.LayoutParams) w.getLayoutParams();
    }

    private void start() {
        // toggle returns true and queues the service start; the first command adds the window this
        // reads back.
        assertTrue(FloatCameraService.toggle(app));
        sc = Robolectric.buildService(FloatCameraService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        w = (FloatCameraWindow) views().get(0);
        SurfaceTexture st = new SurfaceTexture(0);
        ((TextureView) w.findViewById(R.id.textureView)).setSurfaceTexture(st);
        // 360 × 360 is passed as the surface size; the later 100 ms idle runs callbacks posted
        // while the camera opens.
        w.onSurfaceTextureAvailable(st, 360, 360);
        // The next queued start intent is delivered as a second command, startId 2.
        sc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(100);
    }

    /**
     * Looks the field up on the object's own class only, so inherited fields are not found.
     */
    private Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * rx, ry are screen coordinates and x, y the point inside the view.
     */
    private void touch(View v, int action, float rx, float ry, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, rx, ry, 0);
        e.setLocation(x, y);
        v.dispatchTouchEvent(e);
    }

    // Guards toggle on (window, front camera opened, state true) and toggle off (state false, window removed).
    @Test
    public void toggleOnOff() throws Exception {
        start();
        assertEquals(1, views().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp().type);
        // The front camera has no square size and gets 640 × 480. The window is 360 wide and 360 ×
        // 640 / 480 = 480 high, the preview turned upright.
        assertEquals(new Size(640, 480), w.getPreviewSize());
        assertEquals(360, lp().width);
        assertEquals(480, lp().height);
        assertEquals("1", ((CameraDevice) field(w, "cameraDevice")).getId());
        // The float_btn state, the CAMERA_PREV_MODE preference and serviceRunning each record that
        // the float camera is on.
        assertTrue(lastFloatBtn().getBooleanExtra("state", false));
        assertTrue(AppPreferences.getBoolean(app, "CAMERA_PREV_MODE"));
        assertTrue(FloatCameraService.serviceRunning);
        View controls = w.findViewById(R.id.rl_control_area);
        // After 3000 ms without input the control area hides; a tap on the window shows it again.
        idle(3000);
        assertEquals(View.GONE, controls.getVisibility());
        w.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Flipping switches from the front camera to back camera "0".
        w.findViewById(R.id.iv_flip_cam).performClick();
        idle(100);
        assertEquals("0", ((CameraDevice) field(w, "cameraDevice")).getId());

        // A second toggle returns false and stops the service. Destroying it then closes the
        // camera, removes the window, clears the preference and flag, and broadcasts state false.
        assertFalse(FloatCameraService.toggle(app));
        assertEquals(FloatCameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertFalse(lastFloatBtn().getBooleanExtra("state", true));
        assertTrue(views().isEmpty());
        assertNull(field(w, "cameraDevice"));
        assertFalse(AppPreferences.getBoolean(app, "CAMERA_PREV_MODE"));
        assertFalse(FloatCameraService.serviceRunning);

        start();
        // On a fresh window the exit button stops the service too.
        w.findViewById(R.id.iv_exit_cam).performClick();
        assertEquals(FloatCameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Guards the refusals: no camera permission opens EmptyActivity type 5, which asks for the camera; launchMode 2 toasts; a command without the overlay permission stops the service windowless.
    @Test
    public void refusals() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Without CAMERA, toggle starts no service and opens EmptyActivity type 5, which on setup
        // sends the system request for CAMERA.
        assertFalse(FloatCameraService.toggle(app));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("type", 0));
        assertNull(shadowOf(app).getNextStartedService());
        Activity a = Robolectric.buildActivity(EmptyActivity.class, i).setup().get();
        idle(0);
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, r.getAction());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, r.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BaseApplication.instance.launchMode = 2;
        // launchMode 2 refuses with the function_used toast and starts nothing.
        assertFalse(FloatCameraService.toggle(app));
        assertEquals(app.getString(R.string.function_used), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        BaseApplication.instance.launchMode = 0;
        ShadowSettings.setCanDrawOverlays(false);
        int shown = views().size();
        // With overlays disallowed, the start queued by hideWindow adds no window and the service
        // stops itself.
        FloatCameraService.hideWindow(app);
        sc = Robolectric.buildService(FloatCameraService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(shown, views().size());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    // Guards chooseOptimalSize: largest square, else smallest covering 4:3, else smallest covering, else the first.
    @Test
    public void chooseOptimalSize() throws Exception {
        // chooseOptimalSize is private, so it is called by reflection on a window built from the
        // application context.
        Method m = FloatCameraWindow.class.getDeclaredMethod("chooseOptimalSize", Size[].class, int.class, int.class);
        m.setAccessible(true);
        Object o = new FloatCameraWindow(app);
        Size[] sq = {new Size(640, 480), new Size(480, 480), new Size(1080, 1080), new Size(720, 720)};
        // Of the squares 480, 720 and 1080, the largest wins for a 360 × 360 view.
        assertEquals(new Size(1080, 1080), m.invoke(o, sq, 360, 360));
        Size[] ft = {new Size(1600, 1200), new Size(800, 600), new Size(700, 400), new Size(320, 240)};
        // For 360 × 640 the 4:3 sizes reaching 640 by 360 are 1600 × 1200 and 800 × 600, and the
        // smaller wins. For 900 × 500, only 1600 × 1200 reaches 900 by 500.
        assertEquals(new Size(800, 600), m.invoke(o, ft, 360, 640));
        assertEquals(new Size(1600, 1200), m.invoke(o, ft, 900, 500));
        Size[] cv = {new Size(1920, 1080), new Size(320, 240), new Size(1280, 720), new Size(2560, 1440)};
        // The only 4:3 size, 320 × 240, covers nothing, so the smallest covering size, 1280 × 720,
        // beats 1920 × 1080 and 2560 × 1440.
        assertEquals(new Size(1280, 720), m.invoke(o, cv, 360, 640));
        Size[] no = {new Size(352, 288), new Size(320, 240)};
        // Neither size reaches 640 by 360, so the first entry comes back.
        assertEquals(new Size(352, 288), m.invoke(o, no, 360, 640));
    }

    // Guards the drag clamp to the screen and the resize bounds (2/5 of the max width to the max, aspect kept).
    @Test
    public void dragAndResize() {
        start();
        // Dragging far past the screen clamps the 360 × 480 window to 1080 − 360 = 720 and 1920 −
        // 480 = 1440, and dragging far before it to 0, 0.
        touch(w, MotionEvent.ACTION_DOWN, 180, 240, 180, 240);
        touch(w, MotionEvent.ACTION_MOVE, 5000, 5000, 180, 240);
        assertEquals(1080 - 360, lp().x);
        assertEquals(1920 - 480, lp().y);
        touch(w, MotionEvent.ACTION_MOVE, -500, -500, 180, 240);
        assertEquals(0, lp().x);
        assertEquals(0, lp().y);
        touch(w, MotionEvent.ACTION_UP, -500, -500, 180, 240);
        idle(100);

        touch(w, MotionEvent.ACTION_DOWN, 300, 420, 300, 420);
        // After a press near the lower-right corner, the next queued command, startId 3, is
        // delivered; from then on each move resizes the window.
        sc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // Each step is x, y, expected width and height. Width 287 is refused and 288 gives 288 ×
        // 384; 721 is refused and 720 gives 720 × 960. So width runs from 288, two fifths of 720,
        // up to 720, with height kept at four thirds. A y of 800 gives 600 × 800.
        int[][] steps = {{287, 100, 360, 480}, {288, 100, 288, 384}, {721, 100, 288, 384}, {720, 100, 720, 960}, {100, 800, 600, 800}};
        for (int[] s : steps) {
            // Zeroed before each move so that no step is skipped as coming too soon after the
            // previous resize.
            sc.get().lastResizeTime = 0;
            touch(w, MotionEvent.ACTION_MOVE, s[0], s[1], s[0], s[1]);
            assertEquals(s[2], lp().width);
            assertEquals(s[3], lp().height);
        }
        touch(w, MotionEvent.ACTION_UP, 100, 800, 100, 800);
        // Releasing leaves the resized window at x 0.
        assertEquals(0, lp().x);
    }
}
