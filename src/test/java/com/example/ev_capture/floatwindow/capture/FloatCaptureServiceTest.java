/*
 * Tests FloatCaptureService, the overlay shown for a finished recording, by starting it with
 * command 1 and the path of a one-byte v.mp4 in the video directory. Each button is checked by
 * what it sends or does: play and edit broadcast the path, delete removes the file and broadcasts,
 * share opens MainActivity and later a share sheet, and exit stops the service. The static
 * isRunning flag and FileProvider's static cache are cleared before and after each test.
 */
package com.example.ev_capture.floatwindow.capture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import androidx.core.content.FileProvider;

import cn.ieway.evcapture.R;

import com.example.ev_capture.MainActivity;
import com.example.ev_capture.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatCaptureServiceTest {
    private Application app;
    private File file;

    @Before
    public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        file = new File(FileUtils.getVideoDir(app), "v.mp4");
        // One byte is written so the file exists with content before each test.
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(1);
        }
    }

    @Before
    @After
    public void reset() throws Exception {
        FloatCaptureService.isRunning = false;
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    private ServiceController<FloatCaptureService> start(String path) {
        // Command 1 with a path asks the service to show the overlay for that file.
        Intent i = new Intent(app, FloatCaptureService.class).putExtra("extra_cmd", 1).putExtra("path", path);
        return Robolectric.buildService(FloatCaptureService.class, i).create().startCommand(0, 1);
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private Intent lastBroadcast() {
        List<Intent> b = shadowOf(app).getBroadcastIntents();
        return b.get(b.size() - 1);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // J5: the overlay is shown for the path; play and edit broadcast it, exit stops
    @Test
    public void showPlayEditExit() {
        FloatCaptureService s = start(file.getPath()).get();
        // After 800 ms the overlay is visible with its vip_tips line shown.
        idle(800);
        View root = views().get(0);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.vip_tips).getVisibility());
        assertTrue(FloatCaptureService.isRunning);
        // The placeholder sends play and the edit button sends edit, each with the path, and
        // neither stops the service; exit does.
        root.findViewById(R.id.iv_placeholder).performClick();
        assertEquals("event.receiver.play", lastBroadcast().getAction());
        assertEquals(file.getPath(), lastBroadcast().getStringExtra("path"));
        root.findViewById(R.id.iv_edit).performClick();
        assertEquals("event.receiver.edit", lastBroadcast().getAction());
        assertEquals(file.getPath(), lastBroadcast().getStringExtra("path"));
        assertFalse(shadowOf(s).isStoppedBySelf());
        root.findViewById(R.id.iv_exit_menu).performClick();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    // Delete removes the file, broadcasts capture_video 1, stops, and the overlay goes on destroy
    @Test
    public void deleteRemovesFile() {
        ServiceController<FloatCaptureService> c = start(file.getPath());
        // Delete removes the file, sends capture_video with value 1 limited to this package, shows
        // file_del_success and stops. The overlay leaves only when destroy runs.
        views().get(0).findViewById(R.id.iv_del).performClick();
        assertFalse(file.exists());
        assertEquals("event.receiver.capture_video", lastBroadcast().getAction());
        assertEquals(1, lastBroadcast().getIntExtra("value", 0));
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
        assertEquals(app.getString(R.string.file_del_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(views().isEmpty());
        assertFalse(FloatCaptureService.isRunning);
    }

    // Share opens the main screen, then after the returned delay the share sheet for the file
    @Test
    public void shareOpensMainThenChooser() {
        FloatCaptureService s = start(file.getPath()).get();
        // Share stops the service and opens MainActivity at once; the chooser follows 500 ms
        // later, not at 499.
        views().get(0).findViewById(R.id.iv_share).performClick();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(499);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent ch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", u.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", u.getAuthority());
        assertTrue(u.getPath().endsWith("/v.mp4"));
    }

    // An empty path stops at show time; a lost overlay permission toasts and stops
    @Test
    public void emptyPathOrNoOverlayStops() {
        // An empty path stops the service, and the overlay it added stays hidden.
        FloatCaptureService s = start("").get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNotEquals(View.VISIBLE, views().get(0).getVisibility());
        // Created while overlays are allowed, this service loses the permission before its
        // command, so the command toasts content_save_video_result, stops and leaves the second
        // overlay hidden.
        ServiceController<FloatCaptureService> c = Robolectric.buildService(FloatCaptureService.class,
                new Intent().putExtra("extra_cmd", 1).putExtra("path", file.getPath())).create();
        ShadowSettings.setCanDrawOverlays(false);
        c.startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.content_save_video_result), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, views().get(1).getVisibility());
    }
}
