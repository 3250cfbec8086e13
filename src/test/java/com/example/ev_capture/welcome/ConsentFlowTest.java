/*
 * Robolectric tests of the first-launch consent flow. WelcomeActivity opens ShowClauseActivity
 * unless the "statement" preference is already true. ShowClauseActivity sets that preference and
 * answers 1 on agree, and clears it and answers 0 on exit. The welcome screen then starts
 * MainActivity and finishes 2 s after a reference time, a boundary assertMainAfterSplash checks
 * for both first and later starts.
 */
package com.example.ev_capture.welcome;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;


import com.example.ev_capture.MainActivity;
import com.example.ev_capture.WebViewActivity;
import com.example.ev_capture.application.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import cn.ieway.evcapture.R;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertMainAfterSplash(WelcomeActivity w, long t) {
        ShadowActivity s = shadowOf(w);
        // Idles to 1 ms before t + 2000 and expects no start; one more ms must start MainActivity
        // and finish the welcome screen. For example, with t = 1000 and now 1005 it idles 1994 ms
        // to 2999, then reaches 3000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t + 1999 - SystemClock.uptimeMillis()));
        assertNull(s.getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    /** First start: consent screen; Agree needs the box; result 1 leads to the main screen after 2 s. */
    @Test
    public void firstStartAgree() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent i = shadowOf(w).getNextStartedActivity();
        assertEquals(ShowClauseActivity.class.getName(), i.getComponent().getClassName());
        ShowClauseActivity c = Robolectric.buildActivity(ShowClauseActivity.class, i).setup().get();
        c.findViewById(R.id.tv_agree).performClick();
        // Agree with the box unticked only toasts: the screen stays open and the preference stays
        // false.
        assertEquals(app.getString(R.string.read_consent_and_check), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        assertFalse(AppPreferences.getBoolean(app, "statement"));
        c.findViewById(R.id.checkbox).performClick();
        c.findViewById(R.id.tv_agree).performClick();
        assertTrue(c.isFinishing());
        // The result is 1, not RESULT_OK (-1), and that is the value the welcome screen is fed
        // below.
        assertEquals(1, shadowOf(c).getResultCode());
        assertTrue(AppPreferences.getBoolean(app, "statement"));
        // t is read before the result arrives, so the 2 s splash is timed from it. The result
        // carries no data.
        long t = SystemClock.uptimeMillis();
        shadowOf(w).receiveResult(i, 1, null);
        assertMainAfterSplash(w, t);
    }

    /** The agreement links open WebViewActivity with the title and a packaged page; a first Back only toasts; the exit link clears consent with 0. */
    @Test
    public void linksAndExit() throws Exception {
        ShowClauseActivity c = Robolectric.buildActivity(ShowClauseActivity.class).setup().get();
        Spanned t = (Spanned) ((TextView) c.findViewById(R.id.tv_text_desc)).getText();
        ClickableSpan[] spans = t.getSpans(0, t.length(), ClickableSpan.class);
        // Sorted by span start, so index 0 is the service agreement and 1 the privacy policy,
        // matching exp.
        Arrays.sort(spans, Comparator.comparingInt(t::getSpanStart));
        assertEquals(2, spans.length);
        int[][] exp = {{R.string.text_service_agreement, R.string.service_agreement_url},
                {R.string.text_privacy_policy, R.string.privacy_policy_url}};
        for (int k = 0; k < 2; k++) {
            spans[k].onClick(c.findViewById(R.id.tv_text_desc));
            Intent o = shadowOf(c).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), o.getComponent().getClassName());
            assertEquals(app.getString(exp[k][0]), o.getStringExtra("title"));
            assertEquals(app.getString(exp[k][1]), o.getStringExtra("url"));
            // The page is the asset named by the URL's last path segment; read() >= 0 means it
            // holds at least one byte.
            try (InputStream page = app.getAssets().open(Uri.parse(o.getStringExtra("url")).getLastPathSegment())) {
                assertTrue(page.read() >= 0);
            }
        }
        // Toasts count from zero in each test, so 1 means Back showed only this toast.
        c.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.exit_tap_again), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        // Preset to true so that the exit link clearing it can be observed.
        AppPreferences.putBoolean(app, "statement", true);
        c.findViewById(R.id.tv_exit).performClick();
        assertFalse(AppPreferences.getBoolean(app, "statement"));
        assertEquals(0, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
    }

    /** A second start with consent stored skips the consent screen and opens the main screen after 2 s. */
    @Test
    public void secondStartSkipsConsent() {
        AppPreferences.putBoolean(app, "statement", true);
        // t precedes setup because the test expects the 2 s splash to count from before the
        // activity is created.
        long t = SystemClock.uptimeMillis();
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // No activity was started for a result, so the consent screen was skipped.
        assertNull(shadowOf(w).getNextStartedActivityForResult());
        assertMainAfterSplash(w, t);
    }
}
