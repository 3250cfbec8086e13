/*
 * Robolectric tests of WebViewActivity, opened with a "title" and a "url" extra. One test checks
 * what the screen shows and loads and how its chrome client and back arrow behave. The other calls
 * the "AndroidWebView" JavaScript bridge by reflection from a separate thread and follows the
 * payment result through the dialog to the broadcast.
 */
package com.example.ev_capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;

import cn.ieway.evcapture.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "http://127.0.0.1/page.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity open() {
        Intent i = new Intent(app, WebViewActivity.class).putExtra("title", "Terms").putExtra("url", URL);
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    /** Shows the title, loads the url, answers the page's alert so its script goes on, and the back arrow closes the page. */
    @Test
    public void showsAndCloses() {
        WebViewActivity a = open();
        assertEquals("Terms", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        WebView w = a.findViewById(R.id.web_view);
        // The url extra is loaded unchanged.
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        boolean[] answered = {false};
        // Returning true claims the alert, and the JsResult callback flipping answered shows that
        // the activity confirmed it rather than leaving the script waiting.
        assertTrue(shadowOf(w).getWebChromeClient().onJsAlert(w, URL, "hi", new JsResult(r -> answered[0] = true)));
        assertTrue(answered[0]);
        a.findViewById(R.id.left_img).performClick();
        assertTrue(a.isFinishing());
    }

    /** payResult(order, true), called on the WebView's own thread, shows the dialog whose OK broadcasts event.paypal to this app and closes. */
    @Test
    public void payResultBroadcasts() throws Exception {
        WebViewActivity a = open();
        ShadowWebView w = shadowOf((WebView) a.findViewById(R.id.web_view));
        Object bridge = w.getJavascriptInterface("AndroidWebView");
        Method pay = bridge.getClass().getMethod("payResult", int.class, boolean.class);
        // setAccessible lets the call through whatever the visibility of the bridge's runtime
        // class.
        pay.setAccessible(true);
        Thread bridgeThread = new Thread(() -> {
            try {
                pay.invoke(bridge, 42, true);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        bridgeThread.start();
        // join makes sure the bridge call has finished; idling then runs what it posted to the
        // main thread, where the dialog is shown.
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.paypal_success),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Showing the dialog sends nothing; the broadcast waits for its OK button.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent b = sent.get(0);
        assertEquals("event.paypal", b.getAction());
        // Setting the package on the broadcast limits its delivery to this app.
        assertEquals(app.getPackageName(), b.getPackage());
        assertEquals(42, b.getIntExtra("order", 0));
        assertTrue(b.getBooleanExtra("result", false));
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }
}
