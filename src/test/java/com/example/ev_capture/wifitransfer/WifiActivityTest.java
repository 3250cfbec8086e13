/*
 * Robolectric tests of WifiActivity, which shows the Wi-Fi name and server address and serves the
 * app's storage folder over HTTP. The tests reach the real server with HttpURLConnection and plain
 * sockets on 127.0.0.1. They use a free port, handed over through the WebServer.PORT_PROPERTY
 * system property before each activity is built. Wi-Fi state comes from the shadow WifiManager,
 * and a storage denial goes through the XXPermissions stub's fragment. The back confirmation
 * depends on the static TransferServer.isRunning flag, which setUp resets.
 */
package com.example.ev_capture.wifitransfer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.StorageUtils;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // transfer server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The tests expect the server on this port; tearDown clears the property again.
        System.setProperty(WebServer.PORT_PROPERTY, String.valueOf(port));
        // The flag is static and backAsksDuringTransfer sets it. A stale true would make back ask
        // for confirmation in other tests.
        TransferServer.isRunning = false;
        // Granted before any activity is built, so only deniedStorageAsks, which denies storage
        // again, meets the permission dialog.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stops any server a test left running so it does not hold the port into the next test.
        TransferServer.stop();
        System.clearProperty(WebServer.PORT_PROPERTY);
    }

    private void wifi(boolean on) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    /**
     * True when a TCP connection to the port succeeds. ConnectException means nothing is
     * listening; any other IOException fails the test.
     */
    private boolean up() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the latest shown dialog, checks its message against the given string resource and
     * returns it for a button click.
     */
    private static AlertDialog dialog(int msg) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView m = d.findViewById(android.R.id.message);
        assertEquals(d.getContext().getString(msg), m.getText().toString());
        return d;
    }

    @Test // with Wi-Fi: name, address, folder; the server lists, sends, 404s and stops on destroy
    public void servesStorageOverWifi() throws Exception {
        wifi(true);
        File f = new File(StorageUtils.getStorageDir(), "clip 1.mp4");
        byte[] data = {1, 2, 3, 4, 5};
        Files.write(f.toPath(), data);
        // A file in the storage folder's parent, which ../secret from the served folder resolves
        // to. The server must refuse it (404 below).
        Files.write(new File(f.getParentFile().getParentFile(), "secret").toPath(), data);
        ActivityController<WifiActivity> c = Robolectric.buildActivity(WifiActivity.class).setup();
        WifiActivity a = c.get();
        assertEquals("Home", text(a, R.id.mTvWifiName));
        assertEquals("http://127.0.0.1:" + port, text(a, R.id.mTvWifiIp));
        assertEquals(View.GONE, a.findViewById(R.id.tvRetry).getVisibility());
        assertEquals(StorageUtils.getStorageDir(), text(a, R.id.file_add));
        HttpURLConnection h = get("/");
        assertEquals(200, h.getResponseCode());
        String page = new String(h.getInputStream().readAllBytes(), UTF_8);
        // The listing must link to the file with its space percent-encoded.
        assertTrue(page, page.contains("href=\"/clip%201.mp4\""));
        assertArrayEquals(data, get("/clip%201.mp4").getInputStream().readAllBytes());
        assertEquals(404, get("/nothing.mp4").getResponseCode());
        assertEquals(404, get("/..%2Fsecret").getResponseCode());
        // Full lifecycle through destroy; afterwards nothing answers on the port, so the server
        // stopped with the activity.
        c.pause().stop().destroy();
        assertFalse(up());
    }

    @Test // no Wi-Fi: retry label, no server; retry once Wi-Fi is on starts it
    public void noWifiShowsRetry() throws Exception {
        wifi(false);
        WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // Without Wi-Fi the name shows Unknow and the address line asks the user to open WLAN and
        // retry.
        assertEquals("Unknow", text(a, R.id.mTvWifiName));
        assertEquals(a.getString(R.string.open_wlan_retry), text(a, R.id.mTvWifiIp));
        View retry = a.findViewById(R.id.tvRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertFalse(up());
        // After Wi-Fi comes on, the retry click must hide the button, show the address and have
        // the server listening by the time it returns.
        wifi(true);
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("http://127.0.0.1:" + port, text(a, R.id.mTvWifiIp));
        assertTrue(up());
    }

    @Test // denied storage: dialog; authorize asks again, exit leaves
    public void deniedStorageAsks() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // The rationale is reported as shown, so the stub's answer reports the denial with
        // neverAskAgain false.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
        for (int b : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            // Each pass idles so the stub's fragment commits and resumes, which asks. The denial
            // is then delivered to its onRequestPermissionsResult, and the storage dialog must
            // follow. Authorize (positive) leads to a new request and a second pass; exit
            // (negative) leaves, seen as finishing after the last idle.
            shadowOf(getMainLooper()).idle();
            ((XXPermissions.PermissionFragment) a.getFragmentManager().findFragmentByTag("XXPermissions"))
                    .onRequestPermissionsResult(XXPermissions.PermissionFragment.REQUEST_CODE,
                            new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(a.isFinishing());
            dialog(R.string.non_permission_storage).getButton(b).performClick();
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test // back during a transfer asks (cancel stays, sure leaves); with none it leaves
    public void backAsksDuringTransfer() {
        WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // Set after setup, as if a transfer were under way when back is tapped.
        TransferServer.isRunning = true;
        // Cancel (negative) leaves the activity open; sure (positive) finishes it.
        for (int b : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            assertFalse(a.isFinishing());
            a.findViewById(R.id.left_img).performClick();
            dialog(R.string.close_trans_tips).getButton(b).performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        TransferServer.isRunning = false;
        // With no transfer, the back button finishes the activity at once, with no dialog.
        a = Robolectric.buildActivity(WifiActivity.class).setup().get();
        a.findViewById(R.id.left_img).performClick();
        assertTrue(a.isFinishing());
    }
}
