/*
 * Robolectric tests of how a screen capture gets started. FloatCountDownService counts 3, 2, 1,
 * either as an overlay window or, without overlay permission, as a toast, then starts
 * GuarderService and stops itself. The tests also cover PermissionUtils' blocked flag suppressing
 * a start, and CaptureManager's prompt and open paths. Delayed work on the main looper runs only
 * as idle() advances simulated time, so timings are asserted to the millisecond. The helpers share
 * the application's queue of started services: countDown() takes the countdown's own start intent
 * from it, so the next entry a test reads is one the service itself started.
 */
package com.example.ev_capture.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.ieway.evcapture.R;

import com.example.ev_capture.EmptyActivity;
import com.example.ev_capture.GuarderService;
import com.example.ev_capture.MainActivity;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.floatwindow.countdown.FloatCountDownService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import com.example.ev_capture.utils.PermissionUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The field is static, so clearing it here and in tearDown keeps whatever one test leaves
        // there from reaching the next.
        BaseApplication.mainActivity = null;
    }

    @After
    public void tearDown() {
        BaseApplication.mainActivity = null;
    }

    /**
     * Starts the countdown for 3 seconds through the public helper and takes the intent that
     * helper queued, which also removes it from the queue. It checks that the intent targets the
     * service, then builds the service from that same intent and delivers it as start id 1.
     */
    private ServiceController<FloatCountDownService> countDown() {
        FloatCountDownService.startCountDown(app, 3);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(FloatCountDownService.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(FloatCountDownService.class, i).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // Views currently added through the application's WindowManager. The countdown overlay is
        // the only one expected, so size 1 means it is shown and empty means it was removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due within that span, so
        // the one-second steps fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The end of a countdown: the next started service must be GuarderService, the countdown
     * service must have stopped itself, and recording stays off both in CaptureManager and in the
     * application flag.
     */
    private void assertCaptureReached(ServiceController<FloatCountDownService> c) {
        Intent g = shadowOf(app).getNextStartedService();
        assertEquals(GuarderService.class.getName(), g.getComponent().getClassName());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(CaptureManager.getInstance().isRecording());
        assertFalse(BaseApplication.instance.recordingFlag);
    }

    // Overlay countdown shows 3, 2, 1 a second apart, removes itself, then reaches startCapture.
    @Test
    public void overlayCountDown() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatCountDownService> c = countDown();
        assertEquals(1, overlays().size());
        ImageView iv = overlays().get(0).findViewById(R.id.iv_count_down);
        int[] images = {R.drawable.ic_count_down_3, R.drawable.ic_count_down_2, R.drawable.ic_count_down_1};
        // Starting 100 ms in puts each check between steps: the images are checked at 100, 1100
        // and 2100 ms, each followed by one more second.
        idle(100);
        for (int id : images) {
            assertEquals(id, shadowOf(iv.getDrawable()).getCreatedFromResId());
            assertEquals(1, overlays().size());
            idle(1000);
        }
        // At 3100 ms the overlay is gone but no capture start has been requested yet; that start
        // must follow within the next 100 ms, by 3200 ms.
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        idle(100);
        assertCaptureReached(c);
    }

    // A second start while counting neither restarts nor lengthens the countdown.
    @Test
    public void secondStartIgnored() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatCountDownService> c = countDown();
        // At 1100 ms the overlay shows 2. A second command (start id 2) then asks for 5 seconds.
        idle(1100);
        c.withIntent(new Intent(app, FloatCountDownService.class).putExtra("extra_cmd", 1).putExtra("time", 5))
                .startCommand(0, 2);
        // Still 2, then 1 at 2100 ms and empty by 3200 ms: the first 3-second schedule runs on
        // unchanged.
        ImageView iv = overlays().get(0).findViewById(R.id.iv_count_down);
        assertEquals(R.drawable.ic_count_down_2, shadowOf(iv.getDrawable()).getCreatedFromResId());
        idle(1000);
        assertEquals(R.drawable.ic_count_down_1, shadowOf(iv.getDrawable()).getCreatedFromResId());
        idle(1100);
        assertTrue(overlays().isEmpty());
        assertCaptureReached(c);
        // Nothing is started after GuarderService, so the second command queued no second capture.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Sets PermissionUtils' private static blocked flag through reflection, with a null target
     * because the field is static. The flag outlives the test, which is why blockedStartThenStop
     * resets it in finally.
     */
    private static void block(boolean on) throws ReflectiveOperationException {
        Field f = PermissionUtils.class.getDeclaredField("blocked");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }

    // A start while a permission request blocks does nothing and leaves later starts working; stopping removes the overlay and no capture follows.
    @Test
    public void blockedStartThenStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // While blocked, the start shows no overlay. After unblocking, a new command with the same
        // extras must show one, so the blocked start left nothing that stops later starts.
        block(true);
        try {
            ServiceController<FloatCountDownService> c = countDown();
            assertTrue(overlays().isEmpty());
            block(false);
            c.withIntent(new Intent(app, FloatCountDownService.class).putExtra("extra_cmd", 1).putExtra("time", 3))
                    .startCommand(0, 2);
            assertEquals(1, overlays().size());
            idle(1100);
            // Stops mid-count at 1100 ms and destroys the service as the system would. Idling 4 s,
            // past the 3.2 s a full count needs, must still start no service.
            FloatCountDownService.stopCountDown(app);
            c.destroy();
            assertTrue(overlays().isEmpty());
            idle(4000);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            block(false);
        }
    }

    // Without the overlay permission: the begin_capture toast, startCapture after 2.5 s.
    @Test
    public void toastCountDown() {
        // Toast path: no overlay, and the capture start lands exactly at 2500 ms, checked as
        // nothing at 2499 ms and the start 1 ms later.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<FloatCountDownService> c = countDown();
        assertEquals(app.getString(R.string.begin_capture), ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
        idle(2499);
        assertNull(shadowOf(app).getNextStartedService());
        idle(1);
        assertCaptureReached(c);
    }

    // Without storage, prompt opens EmptyActivity type 2 instead of asking the consent.
    @Test
    public void promptWithoutStorage() {
        // getIntExtra defaults to 0, so an intent without a type extra fails the check against 2.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CaptureManager.getInstance().prompt(null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("type", 0));
    }

    // open asks the consent from the main screen; refused starts nothing, accepted runs the countdown to a clean no-recording end.
    @Test
    public void consent() {
        // setup() drives MainActivity to resumed. open gets null, yet the test expects the consent
        // request on main, read from its shadow, with CaptureManager's request code.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureManager.getInstance().open(null);
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureManager.REQUEST_SCREEN_CAPTURE, r.requestCode);
        // Compared with the intent MediaProjectionManager builds itself, so the check holds
        // whatever component the system consent screen uses.
        assertEquals(app.getSystemService(android.media.projection.MediaProjectionManager.class)
                .createScreenCaptureIntent().getComponent(), r.intent.getComponent());
        // Services started during setup are cleared, so the refused result is judged alone: it
        // must start nothing, even 4 s later.
        shadowOf(app).clearStartedServices();
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, new Intent());
        idle(4000);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        Intent cd = shadowOf(app).getNextStartedService();
        assertEquals(FloatCountDownService.class.getName(), cd.getComponent().getClassName());
        assertEquals(3, cd.getIntExtra("time", 0));
        shadowOf(app).clearStartedServices();
        // Runs the accepted countdown with overlays denied, so it ends by the toast path 2500 ms
        // later. No broadcast with action ACTION_UPDATE may have been sent.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<FloatCountDownService> c =
                Robolectric.buildService(FloatCountDownService.class, cd).create().startCommand(0, 1);
        idle(2500);
        assertCaptureReached(c);
        for (Intent b : shadowOf(app).getBroadcastIntents()) assertNotEquals("ACTION_UPDATE", b.getAction());
    }
}
