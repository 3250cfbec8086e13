/*
 * Robolectric tests of MainActivity and the BaseApplication navigation around it. They cover the
 * splash-to-main path, the main buttons starting their jobs with and without permissions, the
 * broadcasts the main screen answers, and the delayed or immediate opening of screens by the
 * application. reset runs before and after every test, because mainActivity, isFloatShown and
 * serviceRunning are statics that must start each test with the same values. started() pops the
 * next activity the application started and checks its class, so each call consumes one intent.
 */
package com.example.ev_capture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.widget.Button;

import com.example.ev_capture.application.AppPreferences;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.cameracapture.CameraCaptureActivity;
import com.example.ev_capture.floatwindow.FloatTouchService;
import com.example.ev_capture.floatwindow.camera.FloatCameraService;
import com.example.ev_capture.live.PortraitActivity;
import com.example.ev_capture.manager.CaptureManager;
import com.example.ev_capture.utils.FileUtils;
import com.example.ev_capture.welcome.WelcomeActivity;
import com.example.ev_capture.wifitransfer.WifiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

import cn.ieway.evcapture.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);

    @Before
    @After
    public void reset() {
        BaseApplication.mainActivity = null;
        FloatTouchService.isFloatShown = false;
        FloatCameraService.serviceRunning = false;
    }

    private Intent started(Class<?> c) {
        Intent i = sa.getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** After consent the splash opens the main screen, which holds mainActivity until destroyed. */
    @Test
    public void opensAfterConsent() {
        // With the "statement" preference set, the splash goes on to MainActivity once the looper
        // has run for two seconds.
        AppPreferences.putBoolean(app, "statement", true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The main screen is built from the very intent the splash started.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        assertSame(c.get(), BaseApplication.mainActivity);
        c.pause().stop().destroy();
        assertNull(BaseApplication.mainActivity);
    }

    /** Each button reaches its job's start, with and without the permissions it needs (app in front over 5 s: at once). */
    @Test
    public void buttonsStartJobs() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A last foreground time of 0 is more than 5 s ago, so each button starts its screen at
        // once instead of waiting.
        BaseApplication.lastForegroundTime = 0L;
        m.findViewById(R.id.main_screen_record).performClick();
        m.findViewById(R.id.main_float_camera).performClick();
        // With no permissions neither click starts a service. Both go through EmptyActivity, one
        // with type 5 and one with type 2.
        assertEquals(5, started(EmptyActivity.class).getIntExtra("type", 0));
        assertEquals(2, started(EmptyActivity.class).getIntExtra("type", 0));
        assertNull(sa.getNextStartedService());

        // Granting storage, camera and overlay lets the remaining buttons reach their jobs
        // directly.
        sa.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        m.findViewById(R.id.main_camera_record).performClick();
        started(CameraCaptureActivity.class);
        m.findViewById(R.id.main_float_camera).performClick();
        assertEquals(FloatCameraService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        Button ball = m.findViewById(R.id.main_float_ball);
        ball.performClick();
        Intent s = sa.getNextStartedService();
        assertEquals(FloatTouchService.class.getName(), s.getComponent().getClassName());
        assertEquals(1, s.getIntExtra("extra_cmd", 0));
        assertEquals(app.getString(R.string.float_ball_hide), ball.getText().toString());
        m.findViewById(R.id.main_file_transfer).performClick();
        started(WifiActivity.class);
        m.findViewById(R.id.main_screen_record).performClick();
        // With storage granted, the record button asks for screen capture from MainActivity
        // itself, using the request code CaptureManager defines.
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(CaptureManager.REQUEST_SCREEN_CAPTURE, r.requestCode);
        MediaProjectionManager pm = app.getSystemService(MediaProjectionManager.class);
        // filterEquals compares action, data, type, component and categories, but not extras,
        // against a fresh consent intent from MediaProjectionManager.
        assertTrue(r.intent.filterEquals(pm.createScreenCaptureIntent()));
    }

    /** play / edit open the system viewer / editor with a content uri; float_btn sets the label; none after destroy. */
    @Test
    public void receiverOpensVideo() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The play and edit broadcasts get this file's path and must turn it into a content URI
        // under the app's fileprovider authority.
        File f = new File(FileUtils.getVideoDir(app), "v.mp4");
        assertTrue(f.createNewFile());
        String[][] cases = {{"event.receiver.play", Intent.ACTION_VIEW}, {"event.receiver.edit", Intent.ACTION_EDIT}};
        for (String[] k : cases) {
            app.sendBroadcast(new Intent(k[0]).putExtra("path", f.getPath()));
            shadowOf(getMainLooper()).idle();
            Intent o = sa.getNextStartedActivity();
            assertEquals(k[1], o.getAction());
            Uri u = o.getData();
            assertEquals("content", u.getScheme());
            assertEquals(app.getPackageName() + ".fileprovider", u.getAuthority());
            assertTrue(u.getPath(), u.getPath().endsWith("/v.mp4"));
            assertEquals("video/*", o.getType());
            // The read grant lets the outside viewer or editor open the content URI.
            assertNotEquals(0, o.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        app.sendBroadcast(new Intent("event.receiver.float_btn").putExtra("state", true));
        shadowOf(getMainLooper()).idle();
        Button cam = c.get().findViewById(R.id.main_float_camera);
        assertEquals(app.getString(R.string.float_camera_off), cam.getText().toString());
        c.pause().stop().destroy();
        app.sendBroadcast(new Intent("event.receiver.play").putExtra("path", f.getPath()));
        shadowOf(getMainLooper()).idle();
        assertNull(sa.getNextStartedActivity());
    }

    /** openEmptyActivity(4) from the background starts at once; launchMode 2 sends openMain from the front to PortraitActivity later, openMainWithPermission from the back at once. */
    @Test
    public void navigation() {
        // Before any screen exists the app counts as in the background, so EmptyActivity starts at
        // once. It needs NEW_TASK because it is started from the application context.
        app.openEmptyActivity(4);
        Intent e = started(EmptyActivity.class);
        assertEquals(4, e.getIntExtra("type", 0));
        assertNotEquals(0, e.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        app.launchMode = 2;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A resumed MainActivity makes the app foreground, and stamping lastForegroundTime now
        // means it has only just come to the front.
        assertTrue(app.isForeground());
        BaseApplication.lastForegroundTime = System.currentTimeMillis();
        app.openMain();
        // Nothing is started yet: with launchMode 2 and a fresh foreground time, openMain holds
        // the start back, and one second of looper time releases PortraitActivity.
        assertNull(sa.getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        started(PortraitActivity.class);
        c.pause().stop();
        // Pausing and stopping the only activity puts the app in the background.
        assertFalse(app.isForeground());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // From the background, with camera granted, openMainWithPermission starts PortraitActivity
        // without waiting.
        app.openMainWithPermission();
        started(PortraitActivity.class);
    }
}
