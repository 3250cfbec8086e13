/*
 * Drives CameraCaptureActivity under Robolectric with a paused main looper, so timers the page
 * posts run only as a test moves the clock with idle or tick. Before each test, setup grants
 * camera and audio permissions, allows overlays and builds MainActivity. Teardown clears the
 * static membership flag and main-activity reference. The tests cover recording and its hand-off
 * to FloatCaptureService, the five-minute limit for non-members, the camera controls, refusing a
 * camera switch while recording, the back-press dialog and closing after a denied camera
 * permission.
 */
package com.example.ev_capture.cameracapture;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ieway.evcapture.R;

import com.example.ev_capture.MainActivity;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.floatwindow.capture.FloatCaptureService;
import com.example.ev_capture.member.MemberChecker;
import com.example.ev_capture.utils.FileUtils;
import com.hjq.permissions.XXPermissions;

import butterknife.internal.DebouncingOnClickListener;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {
    private Application app;

    @Before
    public void up() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // ButterKnife's debouncing listener keeps a static enabled flag. It is forced to true
            // so that a flag left false by an earlier click, whose re-enable post never ran,
            // cannot swallow this test's clicks.
            Field f = DebouncingOnClickListener.class.getDeclaredField("enabled");
            f.setAccessible(true);
            f.set(null, true);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once instead of letting clicks run
            // with the flag unknown.
            throw new AssertionError(e);
        }
    }

    @After
    public void down() {
        MemberChecker.setMember(false);
        BaseApplication.mainActivity = null;
    }

    /**
     * setup runs create, start and resume; the zero-length idle then runs only tasks already
     * posted by those steps.
     */
    private CameraCaptureActivity open() {
        CameraCaptureActivity a = Robolectric.buildActivity(CameraCaptureActivity.class).setup().get();
        idle(0);
        return a;
    }

    /**
     * Advances the main looper clock by ms and runs every task due by then; idle(0) runs only what
     * is already due.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Steps one second at a time so a per-second timer that reposts itself fires once per step;
     * tick(5) gives five ticks.
     */
    private static void tick(int s) {
        for (int i = 0; i < s; i++) idle(1000);
    }

    private static void click(View v) {
        v.performClick();
        idle(0);
    }

    private static String time(CameraCaptureActivity a) {
        return ((TextView) a.findViewById(R.id.recordTime)).getText().toString();
    }

    // J4: record button records into the video dir, ticks the time, stops, and hands the file to the overlay 1 s later
    @Test
    public void recordStopHandsOn() {
        CameraCaptureActivity a = open();
        click(a.findViewById(R.id.cameraRecord));
        // Starting a recording creates exactly one file in the video directory before any time
        // passes.
        File[] files = FileUtils.getVideoDir(app).listFiles();
        assertEquals(1, files.length);
        // The name is video_, eight digits, an underscore, six digits and .mp4.
        assertTrue(files[0].getName().matches("video_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(app.getString(R.string.can_record_to_five_minutes), ShadowToast.getTextOfLatestToast());
        tick(5);
        assertEquals("00:00:05", time(a));
        Intent last = null;
        // Keeps the last recoding broadcast, whose time extra must equal the elapsed seconds, 5
        // after five ticks.
        for (Intent b : shadowOf(app).getBroadcastIntents()) if ("event.receiver.recoding".equals(b.getAction())) last = b;
        assertEquals(5, last.getIntExtra("time", 0));
        while (shadowOf(app).getNextStartedService() != null) ;
        // The started-service queue was drained just above, so the only service start seen after
        // this stop is the hand-off.
        click(a.findViewById(R.id.cameraRecord));
        assertFalse(a.gpuCameraView.isRecording());
        assertEquals("00:00:00", time(a));
        // At 999 ms after stopping, nothing has started yet. One more millisecond reaches 1000 ms,
        // and FloatCaptureService starts with command 1 and the recording's path.
        idle(999);
        assertNull(shadowOf(app).getNextStartedService());
        idle(1);
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(FloatCaptureService.class.getName(), s.getComponent().getClassName());
        assertEquals(1, s.getIntExtra("extra_cmd", 0));
        assertEquals(files[0].getAbsolutePath(), s.getStringExtra("path"));
        // The hand-off leaves the recording on disk.
        assertTrue(files[0].exists());
    }

    // Membership: a non-member is stopped at 300 s, a member is not
    @Test
    public void fiveMinuteLimit() {
        CameraCaptureActivity a = open();
        click(a.findViewById(R.id.cameraRecord));
        // After 299 one-second ticks the recording still runs; the 300th tick stops it.
        tick(299);
        assertTrue(a.gpuCameraView.isRecording());
        tick(1);
        assertFalse(a.gpuCameraView.isRecording());
        // With membership on, a new recording passes 300 s. Its timer restarts at zero, so 400
        // ticks read 00:06:40 (6 × 60 + 40 = 400).
        MemberChecker.setMember(true);
        click(a.findViewById(R.id.cameraRecord));
        tick(400);
        assertTrue(a.gpuCameraView.isRecording());
        assertEquals("00:06:40", time(a));
    }

    /**
     * Returns the resource id the view's current drawable was created from, so icon swaps compare
     * directly with R.drawable ids.
     */
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // Controls: exposure opens at its midpoint, flash and mirror icons follow their state, settings lists the white balances readably and a tap applies one, the bars set their labels, a switch resets them
    @Test
    public void controls() throws Exception {
        CameraCaptureActivity a = open();
        assertEquals(50, a.exposureSb.getProgress());
        assertEquals(R.drawable.icon_light_default_close, icon(a.flashBtn));
        click(a.flashBtn);
        assertEquals(R.drawable.icon_light_open, icon(a.flashBtn));
        click(a.mirrorBtn);
        click(a.mirrorVerticalBtn);
        assertEquals(R.drawable.icon_mirror_flip, icon(a.mirrorBtn));
        assertEquals(R.drawable.icon_mirror_vertical_flip, icon(a.mirrorVerticalBtn));
        // Settings lists five white-balance modes. Entry 3 is drawn in white, and tapping it sets
        // the camera view's private awbMode to the camera2 daylight constant.
        click(a.settingBtn);
        assertEquals(View.VISIBLE, a.settingPop.getVisibility());
        assertEquals(5, a.awbRv.getAdapter().getItemCount());
        assertEquals(Color.WHITE, ((TextView) a.awbRv.findViewHolderForAdapterPosition(3).itemView).getCurrentTextColor());
        a.awbRv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Field awb = a.gpuCameraView.getClass().getDeclaredField("awbMode");
        awb.setAccessible(true);
        assertEquals(android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, awb.getInt(a.gpuCameraView));
        // A tap at the zoom bar's horizontal middle, 5 px down, lifts it above zero and labels it
        // as 2.x or 3.x followed by X.
        float x = a.scaleSb.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        a.scaleSb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        a.scaleSb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        assertTrue(a.scaleSb.getProgressFloat() > 0);
        assertTrue(a.scaleTv.getText().toString().matches("[2-3]\\.\\dX"));
        // Exposure progress 100, the top of the bar, shows "2".
        a.exposureSb.setProgress(100);
        assertEquals("2", a.exposureTv.getText().toString());
        // Switching cameras resets zoom to exactly 0 and the exposure label to "0"; a second
        // settings tap hides the pop-up.
        click(a.switchCameraBtn);
        assertEquals(0f, a.scaleSb.getProgressFloat(), 0f);
        assertEquals("0", a.exposureTv.getText().toString());
        click(a.settingBtn);
        assertEquals(View.GONE, a.settingPop.getVisibility());
    }

    // Switching camera is refused with a toast while recording
    @Test
    public void switchRefusedWhileRecording() {
        CameraCaptureActivity a = open();
        click(a.findViewById(R.id.cameraRecord));
        // While recording, the switch button only shows the can_not_switch_cam toast and the
        // recording keeps running.
        click(a.findViewById(R.id.switchCameraBtn));
        assertEquals(app.getString(R.string.can_not_switch_cam), ShadowToast.getTextOfLatestToast());
        assertTrue(a.gpuCameraView.isRecording());
    }

    // Back: idle leaves at once; recording asks, cancel stays, exit leaves
    @Test
    public void backAsksOnlyWhileRecording() {
        CameraCaptureActivity a = open();
        // With no recording, back finishes the page at once and no dialog appears.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a = open();
        click(a.findViewById(R.id.cameraRecord));
        // Back while recording shows the exit_projection_record dialog. Its positive button keeps
        // the page open; its negative button finishes it.
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.exit_projection_record), shadowOf(d).getMessage().toString());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(a.isFinishing());
    }

    // Without CAMERA the page asks for it and a denial closes it
    @Test
    public void cameraDeniedCloses() {
        shadowOf(app).denyPermissions(CAMERA);
        // With CAMERA denied, opening the page starts a system permission request naming CAMERA
        // alone, through the XXPermissions fragment.
        CameraCaptureActivity a = open();
        Intent r = shadowOf(a).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{CAMERA}, r.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // The page stays open while the answer is pending. The fragment's result callback is then
        // handed a denial directly, which finishes the page.
        assertFalse(a.isFinishing());
        ((XXPermissions.PermissionFragment) a.getFragmentManager().findFragmentByTag("XXPermissions"))
                .onRequestPermissionsResult(XXPermissions.PermissionFragment.REQUEST_CODE,
                        new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }
}
