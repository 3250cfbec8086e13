/*
 * Robolectric tests of GuarderService, the foreground service behind the app's notification: its
 * notification content, the broadcast commands of the notification buttons, and the message it
 * shows on start. GuarderService.start and startWithMessage only queue a start intent. started()
 * takes that intent from the shadow application and runs it through create and startCommand. Later
 * starts are replayed on the same controller with a new start id.
 * FloatCameraService.serviceRunning and BaseApplication.mainActivity are statics, so setUp resets
 * them before each test.
 */
package com.example.ev_capture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.floatwindow.camera.FloatCameraService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuarderServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FloatCameraService.serviceRunning = false;
        BaseApplication.mainActivity = null;
    }

    @After
    public void tearDown() {
        FloatCameraService.serviceRunning = false;
    }

    private ServiceController<GuarderService> started() {
        Intent i = shadowOf(app).getNextStartedService();
        // This checks that the start really targeted GuarderService, then builds the service from
        // that same intent so its extras reach the start command.
        assertEquals(GuarderService.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(GuarderService.class, i).create().startCommand(0, 1);
    }

    // start posts the play-layout notification on channel01; with the camera screen open the camera_model text.
    @Test
    public void notification() {
        GuarderService.start(app);
        ServiceController<GuarderService> c = started();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("channel01", n.getChannelId());
        assertEquals(R.layout.notification_play, n.contentView.getLayoutId());
        // Turning the service flag on queues another start. Replaying it replaces the custom
        // layout with a standard notification whose text is camera_model.
        BaseApplication.instance.setServiceEnabled(true);
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        n = shadowOf(c.get()).getLastForegroundNotification();
        assertNull(n.contentView);
        assertEquals(app.getString(R.string.camera_model), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // The camera button's broadcast toggles the floating camera, pause does nothing when not logged in, home opens the main screen; none after destroy.
    @Test
    public void buttons() {
        // Overlay and camera are granted so that the camera command can actually start
        // FloatCameraService.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<GuarderService> c = Robolectric.buildService(GuarderService.class).create();
        // createActionIntent(5) wraps the system-bar broadcast with cmd 5. Sending its saved
        // intent is what a tap on that button would do.
        PendingIntent pi = c.get().createActionIntent(5);
        Intent saved = shadowOf(pi).getSavedIntent();
        assertEquals("EV_CAPTURE_ACTION_SYSTEM_BAR", saved.getAction());
        assertEquals(5, saved.getIntExtra("cmd", 0));
        app.sendBroadcast(saved);
        // Broadcasts are delivered on the main looper, so it is idled before each check.
        shadowOf(getMainLooper()).idle();
        Intent cam = shadowOf(app).getNextStartedService();
        assertEquals(FloatCameraService.class.getName(), cam.getComponent().getClassName());
        app.sendBroadcast(new Intent("EV_CAPTURE_ACTION_SYSTEM_BAR").putExtra("cmd", 2));
        shadowOf(getMainLooper()).idle();
        // Both queues are empty, which shows that command 2 neither opened a screen nor started a
        // service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        Intent home = new Intent("EV_CAPTURE_ACTION_SYSTEM_BAR").putExtra("cmd", 6);
        app.sendBroadcast(home);
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Destroying the service has to unregister its receiver, so the repeated home broadcast
        // finds no listener.
        c.destroy();
        app.sendBroadcast(home);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // startWithMessage goes foreground and shows the overlay toast for 3 s (service start itself takes ~30 ms of looper time); without the overlay permission a plain toast.
    @Test
    public void message() {
        ShadowSettings.setCanDrawOverlays(true);
        GuarderService.startWithMessage(app, "hello");
        ServiceController<GuarderService> c = started();
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        // The overlay message is a view added to the window manager and is counted through its
        // shadow.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(1, views.size());
        assertEquals("hello", ((TextView) ((ViewGroup) views.get(0)).getChildAt(0)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
        // 2850 ms plus the roughly 30 ms spent starting stays under 3 s, so the view is still
        // there. 200 ms more passes the 3 s mark and the view is removed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2850));
        assertEquals(1, wm.getViews().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(wm.getViews().isEmpty());
        ShadowSettings.setCanDrawOverlays(false);
        GuarderService.startWithMessage(app, "plain");
        // Without the overlay permission the same start path falls back to a Toast and adds no
        // view.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        assertTrue(wm.getViews().isEmpty());
    }
}
