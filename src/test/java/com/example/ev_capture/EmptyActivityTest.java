/*
 * Robolectric tests of EmptyActivity, the screen started with a "type" extra that asks for the
 * permissions one job needs and then closes. Each test first builds MainActivity and stores it in
 * BaseApplication.mainActivity, because the follow-up screens (screen-capture consent and settings
 * pages) are started from the main screen, not from EmptyActivity. tearDown clears that static so
 * no later test sees a stale activity. Permission answers are driven by hand: deny checks the
 * request intent, sets the rationale flag and feeds a denial into the XXPermissions fragment.
 */
package com.example.ev_capture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.manager.CaptureManager;
import com.hjq.permissions.XXPermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This must be set before open, so that the asserts on shadowOf(main) can see what
        // EmptyActivity started through it.
        BaseApplication.mainActivity = main;
    }

    @After
    public void tearDown() {
        BaseApplication.mainActivity = null;
    }

    private EmptyActivity open(int type) {
        EmptyActivity e = Robolectric.buildActivity(EmptyActivity.class,
                new Intent(app, EmptyActivity.class).putExtra("type", type)).setup().get();
        // Idling the main looper runs work posted during creation, such as the permission request,
        // before the test inspects it.
        shadowOf(getMainLooper()).idle();
        return e;
    }

    // Checks the runtime request was made, then denies perm (with rationale or for good) and answers it.
    private void deny(EmptyActivity e, String perm, boolean rationale) {
        // The runtime request shows up as an activity started for result, with the
        // request-permissions action and exactly the one permission.
        Intent ask = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertArrayEquals(new String[]{perm}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The rationale flag sets the kind of denial: true is a plain denial that can be asked
        // again, false after a denial means denied for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, rationale);
        ((XXPermissions.PermissionFragment) e.getFragmentManager().findFragmentByTag("XXPermissions"))
                .onRequestPermissionsResult(XXPermissions.PermissionFragment.REQUEST_CODE,
                        new String[]{perm}, new int[]{PackageManager.PERMISSION_DENIED});
        // Idle so the callbacks posted from the permission result run before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    // Type 2 with storage granted goes on through applyRecordingState to the consent asked from the main screen.
    @Test
    public void storageGranted() {
        // With storage already granted no request is made, so the test goes straight to the
        // consent request on the main screen.
        shadowOf(app).grantPermissions(STORAGE);
        EmptyActivity e = open(2);
        assertEquals(CaptureManager.REQUEST_SCREEN_CAPTURE, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(e.isFinishing());
    }

    // Type 2 denied: the unable_record toast and close; denied for good: the dialog opening the app's settings.
    @Test
    public void storageDenied() {
        shadowOf(app).denyPermissions(STORAGE);
        EmptyActivity e = open(2);
        deny(e, STORAGE, true);
        assertEquals(app.getString(R.string.storage_permission_request_2, app.getString(R.string.unable_record)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        // A plain denial must not go on to ask for screen capture.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A new EmptyActivity is opened for the permanent denial, because the first one has
        // already finished.
        e = open(2);
        deny(e, STORAGE, false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        positiveOpens(e, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    // The open dialog's positive button opens the settings page of this action from the main screen and closes.
    private void positiveOpens(EmptyActivity e, String action) {
        // The dialog keeps the activity open until a button is pressed.
        assertFalse(e.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent s = shadowOf(main).getNextStartedActivity();
        assertEquals(action, s.getAction());
        // The settings page targets this package, given as a package: URI.
        assertEquals(Uri.parse("package:" + app.getPackageName()), s.getData());
        assertTrue(e.isFinishing());
    }

    // Type 4 with storage granted just closes.
    @Test
    public void screenshotStorageGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage granted, type 4 is already finishing once setup and idle are done.
        assertTrue(open(4).isFinishing());
    }

    // Type 5 without the overlay permission: the overlay dialog, whose positive button opens the overlay settings page.
    @Test
    public void overlayMissing() {
        // Camera is granted, so the overlay check is what stops the flow here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EmptyActivity e = open(5);
        assertEquals(app.getString(R.string.float_permission_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        positiveOpens(e, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    // Type 5 denied: the failed_camera_permission toast (unable_used_camera for good) and close.
    @Test
    public void cameraDenied() {
        // Overlays are allowed, so type 5 gets past the overlay check to the camera request.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        EmptyActivity e = open(5);
        deny(e, Manifest.permission.CAMERA, true);
        assertEquals(app.getString(R.string.failed_camera_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        e = open(5);
        deny(e, Manifest.permission.CAMERA, false);
        assertEquals(app.getString(R.string.unable_used_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
    }
}
