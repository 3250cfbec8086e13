/*
 * Tests FloatTouchService, a floating ball with right- and left-hand menus, on a 360 × 640 dp
 * xxhdpi screen, which is 1080 × 1920 px at three pixels per dp. Setup shows the float and runs
 * the service with the intent it queued. It then takes the three overlay views in the order they
 * were added: ball, right menu, left menu. Touches reach the ball at a fixed in-view point, so the
 * raw coordinates decide where it goes. The tests cover opening and closing the menu, docking on
 * release, drag versus tap, the double-tap guard and re-docking after rotation.
 */
package com.example.ev_capture.floatwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.example.ev_capture.EmptyActivity;
import com.example.ev_capture.MainActivity;
import com.example.ev_capture.application.BaseApplication;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloatTouchServiceTest {
    private Application app;
    private ServiceController<FloatTouchService> sc;
    private View ball, right, left;
    /**
     * Click listener taken from btn_home; its menuShowing flag reports whether the menu is open.
     */
    private ActionClickListener acl;

    @Before
    public void up() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(FloatTouchService.showFloat(app));
        Intent i = shadowOf(app).getNextStartedService();
        sc = Robolectric.buildService(FloatTouchService.class, i).create().startCommand(0, 1);
        List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
        assertEquals(3, v.size());
        ball = v.get(0);
        right = v.get(1);
        left = v.get(2);
        acl = (ActionClickListener) shadowOf((View) right.findViewById(R.id.btn_home)).getOnClickListener();
        idle(0);
    }

    @After
    public void down() {
        // Destroying the service and resetting the static flags keeps one test's float from
        // counting as shown in the next.
        sc.destroy();
        FloatTouchService.isFloatShown = false;
        BaseApplication.floatTouchService = null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The event sits 20, 20 inside the ball while rx, ry give the screen position, so the ball at
     * 1080, 960 is hit by raw 1100, 980.
     */
    private void touch(int action, float rx, float ry) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, rx, ry, 0);
        e.setLocation(20, 20);
        ball.dispatchTouchEvent(e);
    }

    /**
     * Presses at 1100, 980, sends the given number of identical moves to x, y, releases there,
     * then runs posted work.
     */
    private void gesture(int moves, float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 1100, 980);
        for (int i = 0; i < moves; i++) touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /**
     * Sets the private lastClickTime to now plus d, so d = -310 makes the previous tap 310 ms old
     * and d = -250 only 250 ms old.
     */
    private void lastClick(long d) {
        try {
            Field f = FloatTouchService.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(sc.get(), System.currentTimeMillis() + d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private WindowManager.LayoutParams lp() {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    // Guards the show, a tap opening the right-hand menu, btn_home and btn_retract closing it.
    @Test
    public void showTapHomeRetract() {
        assertTrue(FloatTouchService.isFloatShown);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.INVISIBLE, left.getVisibility());
        // The ball starts docked right at x 1080, the full width, and at y 960, half the height.
        assertEquals(1080, lp().x);
        assertEquals(960, lp().y);
        // A press and release at one point is a tap: the right menu opens and the ball hides.
        touch(MotionEvent.ACTION_DOWN, 1100, 980);
        touch(MotionEvent.ACTION_UP, 1100, 980);
        idle(0);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, ball.getVisibility());
        assertTrue(acl.menuShowing);
        // btn_home closes the menu and opens MainActivity. After 400 ms the menu is hidden and the
        // ball is back.
        right.findViewById(R.id.btn_home).performClick();
        idle(0);
        assertFalse(acl.menuShowing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(400);
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
        // Making the previous tap 310 ms old lets this click past the double-tap guard.
        lastClick(-310);
        ball.performClick();
        idle(0);
        assertTrue(acl.menuShowing);
        right.findViewById(R.id.btn_retract).performClick();
        assertFalse(acl.menuShowing);
        idle(400);
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        lastClick(-310);
        ball.performClick();
        idle(0);
        // btn_lock opens EmptyActivity with type 2 and closes the menu.
        right.findViewById(R.id.btn_lock).performClick();
        Intent e = shadowOf(app).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), e.getComponent().getClassName());
        assertEquals(2, e.getIntExtra("type", 0));
        assertFalse(acl.menuShowing);
        idle(400);
    }

    // Guards the release docking (x + 80 against half the width), drag-versus-tap and the 300 ms double-tap guard.
    @Test
    public void dockDragDoubleTap() {
        // With the 20 px grab offset, raw 479 leaves x at 459. Since 459 + 80 = 539 is under half
        // the width (540), the ball docks left at 0. Raw 480 gives 460 + 80 = 540, which is not
        // under it, so the ball docks right at 1080.
        gesture(1, 479, 1000);
        assertEquals(0, lp().x);
        gesture(1, 480, 1000);
        assertEquals(1080, lp().x);
        // A single move 30 px right and 41 px down, and eleven moves staying at the press point,
        // both count as drags, so neither menu opens.
        gesture(1, 1130, 1021);
        gesture(11, 1100, 980);
        assertFalse(acl.menuShowing);
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.INVISIBLE, left.getVisibility());
        // Ten moves ending 30 px right and 40 px down still count as a tap and open the right
        // menu.
        gesture(10, 1130, 1020);
        assertTrue(acl.menuShowing);
        assertEquals(View.VISIBLE, right.getVisibility());
        right.findViewById(R.id.btn_retract).performClick();
        // A click 250 ms after the last is ignored. After the 400 ms close, one 310 ms after the
        // last reopens the menu.
        lastClick(-250);
        ball.performClick();
        idle(0);
        assertFalse(acl.menuShowing);
        idle(400);
        lastClick(-310);
        ball.performClick();
        idle(0);
        assertTrue(acl.menuShowing);
    }

    // Guards the rotation re-snap: a right-docked ball stays right on a landscape screen over twice as wide.
    @Test
    public void rotationKeepsDock() {
        // Landscape 800 dp is 2400 px at xxhdpi. The right-docked ball moves to x 2400, the new
        // width, just as it sat at 1080 before.
        RuntimeEnvironment.setQualifiers("+w800dp-h360dp-land");
        sc.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(2400, lp().x);
    }
}
