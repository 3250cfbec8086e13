/*
 * Runs a floating overlay made of a small draggable ball and two full-screen menu windows, one
 * laid out for the left edge and one for the right, all added to the WindowManager when the
 * service is created. Static showFloat and hideFloat start the service with a command extra, and
 * onStartCommand turns it into showing or hiding the ball. Touches on the ball drag it through
 * shared raw-coordinate fields and snap it to the nearer edge on release. A short tap posts a
 * message that the Handler turns into opening the menu on the side where the ball sits. The
 * Handler also dims the ball after idle time, collapses the menus and swaps button icons by login
 * and connection state, while a broadcast receiver drives the recording timer shown inside the
 * ball.
 */
package com.example.ev_capture.floatwindow;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.utils.PermissionUtils;
import com.hjq.permissions.XXPermissions;

/**
 * Owns every overlay window and the ball's position state. All views, params and the listener are
 * built in onCreate, so the public methods and commands assume onCreate has already run.
 */
public class FloatTouchService extends Service {
    /**
     * Application context, used for the window manager and handed to ActionClickListener.
     */
    private Context context = null;
    private WindowManager windowManager = null;
    /**
     * Position of the ball window, with x and y as offsets from the top-left corner. After a
     * release x is either 0 or screenWidth, and the Handler reads x == 0 to choose the left menu.
     */
    private WindowManager.LayoutParams suspendParams = null;
    private WindowManager.LayoutParams rightMenuParams = null;
    private WindowManager.LayoutParams leftMenuParams = null;
    /**
     * Root of the ball window. The two menu frames below are full-screen windows, and each
     * menuView inside them is the panel whose top margin is moved next to the ball.
     */
    private ViewGroup suspendView;
    private FrameLayout rightMenuFrame;
    private FrameLayout leftMenuFrame;
    public FrameLayout rightMenuView;
    public FrameLayout leftMenuView;
    private ImageView rightHomeButton;
    private ImageView rightMenuButton;
    private ImageView rightLockButton;
    private ImageView rightBackButton;
    public ImageView rightRetractButton;
    private ImageView ballTable;
    private ImageView recTable;
    private FrameLayout recFrame;
    private TextView timerText;
    private ImageView leftHomeButton;
    private ImageView leftMenuButton;
    private ImageView leftLockButton;
    private ImageView leftBackButton;
    public ImageView leftRetractButton;
    private ActionClickListener actionClickListener;//listener of action click.
    /**
     * Real display size in pixels from getRealMetrics. It is refreshed only on a
     * portrait/landscape switch.
     */
    private int screenWidth;
    private int screenHeight;
    private int actionMenuHeight = 0;       //main action menu view height.
    private int suspendHeight = 0;          //suspend view height
    /**
     * Top of the visible display frame, re-read on every touch of the ball. It stays 0 until the
     * first touch, is subtracted from rawY and is added back in updateMenuTopMargin.
     */
    private int statusBarHeight = 0;
    private int refreshInterval = 1000;     //update intervals.
    int orientation;        //current screen orientation.
    /**
     * Selectors for updateMenuTopMargin that pick which panel's margin is changed.
     */
    private final static int LOCATION_RIGHT = 302;
    private final static int LOCATION_LEFT = 301;

    /**
     * Modes for updateWindowLayout; these are not Handler messages.
     */
    private static final int UPDATE_TOP = 303;
    private static final int UPDATE_END = 304;
    private static final int CONFIG_CHANGED = 305;

    /**
     * Handler message codes. The handler is also passed to ActionClickListener's constructor.
     */
    private static final int ACTION_SUSPEND_CLICK = 101;
    private static final int ACTION_SUSPEND_LONG_CLICK = 102;
    private static final int ACTION_SUSPEND_DISMISS = 103;

    /**
     * A gesture counts as a tap only with at most this many move events and at most 50 px of
     * travel.
     */
    private static final int MAX_PRESS_COUNT_TO_CLICK = 10;
    /**
     * Milliseconds without a touch before SUSPEND_LIGHT dims the ball.
     */
    private static final int SUSPEND_LIGHT_DELAY = 3000;
    private static final int SUSPEND_LIGHT = 104;
    private static final int SUSPEND = 105;

    /**
     * Permission a broadcaster must hold for the update receiver to accept its broadcast.
     */
    private static final String BROADCAST_PERMISSION = "cn.ieway.evcapture.BROADCAST";

    /**
     * Set by onStartCommand for commands 1 and 2 only.
     */
    public static boolean isFloatShown = false;

    ButtonBroadcastReceiver buttonReceiver;
    /**
     * Time of the last click on the ball, used with CONFIRM_TIME to drop clicks that arrive within
     * 300 ms of the previous one.
     */
    private long lastClickTime = 0;
    private static final long CONFIRM_TIME = 300;

    /**
     * Static and reused: onConfigurationChanged refills this same object.
     */
    private static DisplayMetrics sDisplayMetrics;

    /**
     * Set to 0 on down, 2 on move and 1 on up by the ball's touch listener.
     */
    private int touchState = 0;
    /**
     * Touch position inside the ball at ACTION_DOWN. Subtracting it from the raw position keeps
     * the grabbed point under the finger while dragging.
     */
    private float touchOffsetX = 0;     //offset x
    private float touchOffsetY = 0;     //offset y
    /**
     * Latest touch in screen coordinates, with y shifted up by statusBarHeight. These are shared
     * with updateWindowLayout, which reads them for UPDATE_TOP.
     */
    private float rawX = 0;             //x
    private float rawY = 0;             //y
    private float downRawX = 0;     //down x
    private float downRawY = 0;     //down Y

    //hide the floating views
    public static boolean hideFloat(Context context) {
        // Starts the service only when overlay permission is granted. extra_cmd 2 makes
        // onStartCommand hide all three windows. Without permission it returns false and asks for
        // nothing.
        if (XXPermissions.isGranted(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            Intent serviceIntent = new Intent(context, FloatTouchService.class);
            serviceIntent.putExtra("extra_cmd", 2);
            context.startService(serviceIntent);
            return true;
        }
        return false;
    }
    //show the floating views
    public static boolean showFloat(Context context) {
        // With permission it sends command 1. Otherwise it requests the permission through
        // PermissionUtils on BaseApplication.mainActivity and returns false, so the caller has to
        // call again once the permission is granted.
        if (XXPermissions.isGranted(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            Intent serviceIntent = new Intent(context, FloatTouchService.class);
            serviceIntent.putExtra("extra_cmd", 1);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(serviceIntent);
            return true;
        } else {
            //no window permission
            PermissionUtils.requestPermission(BaseApplication.mainActivity, false, "floating");
            return false;
        }
    }



    /**
     * Any delivered ACTION_UPDATE broadcast toggles the recording display through
     * updateRecordingState().
     */
    public class ButtonBroadcastReceiver extends BroadcastReceiver {
        /**
         * Registered without a handler, so onReceive runs on the main thread and may touch views
         * directly. The intent's extras are not read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("FolatTouchService","PERMISSION_BROADCAST "  );
            updateRecordingState();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only by startService intents.
        Log.i("FolatTouchService","onBind" );
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FolatTouchService", "onCreate.");
        context = getApplicationContext();
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Publishes this instance through BaseApplication so code elsewhere can reach its public
        // methods, such as setTimerText.
        BaseApplication.floatTouchService = this;

        // Get the size of mobile phone
        sDisplayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display, including the areas under system bars.
        windowManager.getDefaultDisplay().getRealMetrics(sDisplayMetrics);
        screenWidth = sDisplayMetrics.widthPixels;
        screenHeight = sDisplayMetrics.heightPixels;
        // Must be created before initViews, because the init methods attach this listener to every
        // menu view.
        actionClickListener = new ActionClickListener(handler, context, this);

        orientation = getResources().getConfiguration().orientation;
        Log.d("FolatTouchService","mOrientation:" +orientation
                + ", mScreenWidth=" +screenWidth
                + ", mScreenHeight=" +screenHeight);
        // Views are inflated first and added as windows second; adding first would pass null views
        // to the WindowManager.
        initViews();
        addAllViews();
        // Measuring with UNSPECIFIED gives each view its natural height without a parent. The menu
        // and ball heights feed the centering formula in updateMenuTopMargin.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        leftMenuView.measure(w, h);
        actionMenuHeight = leftMenuView.getMeasuredHeight();
        int w2 = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h2 = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        suspendView.measure(w2, h2);
        suspendHeight = suspendView.getMeasuredHeight();

        // addSuspendView left the ball invisible. This shows it and starts the 3 s dim timer.
        showSuspendView();
        //keep top
        handler.postDelayed(keepOnTopRunnable, refreshInterval);
        registerUpdateReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FolatTouchService","onStartCommand." );
        // A sticky service restarted by the system gets a null intent. The views already exist
        // from onCreate, so nothing else is done.
        if(intent == null) {
            return Service.START_STICKY;
        }
        // Command 1 shows the ball, 2 hides everything and 3 refreshes the menu icons. A missing
        // extra gives -1, which is ignored.
        int cmd = intent.getIntExtra("extra_cmd", -1);
        if (cmd == 1) {
            isFloatShown = true;
            showFloatView();
        } else if (cmd == 2) {
            isFloatShown = false;
            hideFloatView();
        } else if(cmd ==3) {
            refreshMenuIcons();
        }
        return Service.START_STICKY;
    }

    /**
     * Created while the service is constructed, so it uses the main looper and every case can
     * update views directly.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int changeHeight = msg.arg1;
            switch (msg.what){
                case SUSPEND_LIGHT://dim the suspend view.
                    Log.d("FolatTouchService", "handleMessage: ACTION_SUSPEND_LIGHT");
                    // Dims the ball to 60% opacity and shrinks the timer frame to 90%. SUSPEND
                    // below restores both to full.
                    recTable.setAlpha(0.6f);
                    ballTable.setAlpha(0.6f);
                    recFrame.setScaleX(0.9f);
                    recFrame.setScaleY(0.9f);
                    break;
                case SUSPEND:
                    Log.d("FolatTouchService", "handleMessage: ACTION_SUSPEND");
                    recTable.setAlpha(1f);
                    ballTable.setAlpha(1f);
                    recFrame.setScaleX(1f);
                    recFrame.setScaleY(1f);
                    break;
                // A tap on the ball hides the ball and expands the menu on the side where the ball
                // rests.
                case ACTION_SUSPEND_CLICK:
                    // The listener is rebuilt if it was cleared, because menuShowing is written on
                    // it next.
                    if(actionClickListener == null){
                        Log.i("FolatTouchService","null == actionOnClickListener");
                        actionClickListener = new ActionClickListener(handler, context, FloatTouchService.this);
                    }
                    actionClickListener.menuShowing = true;
                    hideSuspendView();
                    // Icon rule when logged in: lock shows stop, and back shows replay when
                    // connected or pause when not. When logged out, lock and back keep their
                    // default icons. ACTION_SUSPEND_DISMISS applies the same rule.
                    if (BaseApplication.isLoggedIn()) {
                        leftLockButton.setImageResource(R.drawable.gn_ft_btn_stop_selector);
                        rightLockButton.setImageResource(R.drawable.gn_ft_btn_stop_selector);
                        if (BaseApplication.isConnected()) {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                        } else {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                        }
                    } else {
                        leftLockButton.setImageResource(R.drawable.gn_ft_btn_lock_selector);
                        rightLockButton.setImageResource(R.drawable.gn_ft_btn_lock_selector);
                        rightBackButton.setImageResource(R.drawable.gn_ft_btn_back_selector);
                        leftBackButton.setImageResource(R.drawable.gn_ft_btn_back_selector);
                    }

                    // Only x == 0 selects the left menu; any other x, including a position in the
                    // middle of a drag, selects the right one.
                    if(suspendParams.x == 0){
                        leftMenuFrame.setVisibility(View.VISIBLE);
                        // The top margin is set before the animations start so the panel appears
                        // beside the ball.
                        updateMenuTopMargin(LOCATION_LEFT);
                        // Each opening loads fresh animation instances into the fields.
                        leftHomeIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_home);
                        leftBackIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_back);
                        leftMenuIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_menu);
                        leftTaskIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_task);
                        leftLockIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_lock);
                        leftViewIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_view);
                        leftRetractIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_retract);

                        leftHomeButton.startAnimation(leftHomeIn);
                        leftBackButton.startAnimation(leftBackIn);
                        leftMenuButton.startAnimation(leftMenuIn);
                        leftRetractButton.startAnimation(leftRetractIn);
                        leftLockButton.startAnimation(leftLockIn);
                        leftMenuView.startAnimation(leftViewIn);
                    }else{
                        rightMenuFrame.setVisibility(View.VISIBLE);
                        updateMenuTopMargin(LOCATION_RIGHT);
                        rightHomeIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_home);
                        rightBackIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_back);
                        rightMenuIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_menu);
                        rightTaskIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_task);
                        rightLockIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_lock);
                        rightViewIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_view);
                        rightRetractIn = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_retract);

                        rightHomeButton.startAnimation(rightHomeIn);
                        rightBackButton.startAnimation(rightBackIn);
                        rightMenuButton.startAnimation(rightMenuIn);
                        rightRetractButton.startAnimation(rightRetractIn);
                        rightLockButton.startAnimation(rightLockIn);
                        rightMenuView.startAnimation(rightViewIn);
                    }
                    break;
                case ACTION_SUSPEND_LONG_CLICK:
                    //collapse the menu
                    if (BaseApplication.isLoggedIn()) {
                        if (BaseApplication.isConnected()) {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                        } else {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                        }
                    }
                    if(suspendParams.x == 0){
                        Log.i("FolatTouchService","left Animation.");
                        // The frame is made visible so the reverse animation can be seen even if
                        // the frame had already been hidden.
                        if(leftMenuFrame.getVisibility() == View.INVISIBLE){
                            leftMenuFrame.setVisibility(View.VISIBLE);
                        }
                        leftHomeOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_home_re);
                        leftBackOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_back_re);
                        leftMenuOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_menu_re);
                        leftTaskOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_task_re);
                        leftLockOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_lock_re);
                        leftRetractOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_retract_re);
                        leftViewOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_left_view_re);

                        // Only the panel's out animation carries a listener. When it ends, both
                        // frames hide, the ball's params are applied again and the ball is shown
                        // with the dim timer restarted.
                        leftViewOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation){
                                leftMenuFrame.setVisibility(View.INVISIBLE);
                                rightMenuFrame.setVisibility(View.INVISIBLE);
                                updateWindowLayout(UPDATE_END);
                                showSuspendView();
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // When arg2 is 203 and the user is logged in, the collapse starts 300 ms
                        // later on a new Handler bound to this thread. Any other arg2 starts it at
                        // once. The runnable reads the Out fields after handleMessage has
                        // returned.
                        if(msg.arg2 == 203 && BaseApplication.isLoggedIn()){
                            Handler mHandler =new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    leftHomeButton.startAnimation(leftHomeOut);
                                    leftBackButton.startAnimation(leftBackOut);
                                    leftMenuButton.startAnimation(leftMenuOut);
                                    leftLockButton.startAnimation(leftLockOut);
                                    leftRetractButton.startAnimation(leftRetractOut);
                                    leftMenuView.startAnimation(leftViewOut);
                                }
                            },300);
                        }else {
                            leftHomeButton.startAnimation(leftHomeOut);
                            leftBackButton.startAnimation(leftBackOut);
                            leftMenuButton.startAnimation(leftMenuOut);
                            leftLockButton.startAnimation(leftLockOut);
                            leftRetractButton.startAnimation(leftRetractOut);
                            leftMenuView.startAnimation(leftViewOut);
                        }
                    }else{
                        // Mirror of the left branch for the right menu, with the same end listener
                        // and the same 203 delay rule.
                        Log.i("FolatTouchService","right Animation.");
                        if(rightMenuFrame.getVisibility() == View.INVISIBLE){
                            rightMenuFrame.setVisibility(View.VISIBLE);
                        }
                        rightHomeOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_home_re);
                        rightBackOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_back_re);
                        rightMenuOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_menu_re);
                        rightTaskOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_task_re);
                        rightLockOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_lock_re);
                        rightRetractOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_retract_re);
                        rightViewOut = AnimationUtils.loadAnimation(FloatTouchService.this, R.anim.gn_suspend_touch_right_view_re);

                        rightViewOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                leftMenuFrame.setVisibility(View.INVISIBLE);
                                rightMenuFrame.setVisibility(View.INVISIBLE);
                                updateWindowLayout(UPDATE_END);
                                showSuspendView();
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        if(msg.arg2 == 203 && BaseApplication.isLoggedIn()){
                            Handler mHandler =new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rightHomeButton.startAnimation(rightHomeOut);
                                    rightBackButton.startAnimation(rightBackOut);
                                    rightMenuButton.startAnimation(rightMenuOut);
                                    rightRetractButton.startAnimation(rightRetractOut);
                                    rightLockButton.startAnimation(rightLockOut);
                                    rightMenuView.startAnimation(rightViewOut);
                                }
                            },300);
                        }else{
                            rightHomeButton.startAnimation(rightHomeOut);
                            rightBackButton.startAnimation(rightBackOut);
                            rightMenuButton.startAnimation(rightMenuOut);
                            rightRetractButton.startAnimation(rightRetractOut);
                            rightLockButton.startAnimation(rightLockOut);
                            rightMenuView.startAnimation(rightViewOut);
                        }
                    }
                    break;

                // Changes icons only, without opening or closing a menu. refreshMenuIcons sends
                // this message for command 3.
                case ACTION_SUSPEND_DISMISS:
                    if (BaseApplication.isLoggedIn()) {
                        leftLockButton.setImageResource(R.drawable.gn_ft_btn_stop_selector);
                        rightLockButton.setImageResource(R.drawable.gn_ft_btn_stop_selector);
                        if (BaseApplication.isConnected()) {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_replay_selector);
                        } else {
                            rightBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                            leftBackButton.setImageResource(R.drawable.gn_ft_btn_pause_selector);
                        }
                    }else{
                        leftLockButton.setImageResource(R.drawable.gn_ft_btn_lock_selector);
                        rightLockButton.setImageResource(R.drawable.gn_ft_btn_lock_selector);
                        rightBackButton.setImageResource(R.drawable.gn_ft_btn_back_selector);
                        leftBackButton.setImageResource(R.drawable.gn_ft_btn_back_selector);
                    }
                    break;
            }
        }
    };

    /**
     * SUSPEND restores the full look at once, and SUSPEND_LIGHT dims the ball 3 s later unless a
     * touch-down removes it first.
     */
    private void showSuspendView() {
        suspendView.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(SUSPEND);
        handler.sendEmptyMessageDelayed(SUSPEND_LIGHT, SUSPEND_LIGHT_DELAY);
    }

    /**
     * INVISIBLE keeps the window in place. SUSPEND resets alpha and scale so the ball comes back
     * undimmed.
     */
    private void hideSuspendView() {
        suspendView.setVisibility(View.INVISIBLE);
        handler.sendEmptyMessage(SUSPEND);
    }

    /**
     * Reschedules itself before updating, so it keeps running every refreshInterval ms for the
     * life of the service and keeps re-applying the ball's current params.
     */
    private Runnable keepOnTopRunnable = new Runnable(){
        @Override
        public void run() {
            // Re-apply the suspend view layout periodically.
            handler.postDelayed(this, refreshInterval);
            windowManager.updateViewLayout(suspendView, suspendParams);
        }
    };

    private void addSuspendView() {
        Log.i("FolatTouchService","addSuspendView.");
        suspendParams = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            suspendParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            suspendParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The ball never takes focus, so key input keeps going to the window behind it.
        suspendParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        suspendParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The ball starts at the right edge, halfway down the screen.
        int xPosition = screenWidth;
        suspendParams.x = xPosition;
        int yPosition = screenHeight/2;
        suspendParams.y = yPosition;
        suspendParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        suspendParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        suspendParams.format = PixelFormat.RGBA_8888;
        int saveX = suspendParams.x;
        int saveY = suspendParams.y;
        suspendParams.x = saveX;
        suspendParams.y = saveY;
        Log.i("FolatTouchService", "saveX:"+ saveX +",saveY:" + saveY);
        // Same edge-snap rule as a release. Because x starts at screenWidth, this always picks the
        // right edge.
        if(suspendParams.x + 10*8 < (screenWidth / 2)){
            suspendParams.x = 0;
        }else{
            suspendParams.x = screenWidth;
        }

        // The ball is added and then hidden; onCreate shows it after measuring.
        windowManager.addView(suspendView, suspendParams);
        hideSuspendView();
    }

    private void initSuspendView(){
        Log.i("FolatTouchService","initSuspendView.");
        // Inflated with a null parent because the view becomes the root of its own window.
        suspendView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.touch_view_new, null);
        timerText = (TextView) suspendView.findViewById(R.id.rec_txt);
        recFrame = (FrameLayout) suspendView.findViewById(R.id.rec_frame);
        ballTable = (ImageView) suspendView.findViewById(R.id.ball_table);
        recTable = (ImageView) suspendView.findViewById(R.id.rec_table);

        // Drives dragging and snapping. Its return value decides whether the view's click listener
        // fires for the gesture.
        suspendView.setOnTouchListener(new View.OnTouchListener() {
            boolean used = false;
            private int pressed = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The visible frame's top is taken as the status bar height on every event, so it
                // reads 0 while the status bar is hidden.
                Rect rect = new Rect();
                suspendView.getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;
                Log.i("FolatTouchService","statusBarHeight:" + statusBarHeight);
                rawX = event.getRawX();
                // Shifting rawY puts it in the same frame as suspendParams.y, which UPDATE_TOP
                // assigns from it.
                rawY = event.getRawY() - statusBarHeight;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch cancels any pending dim and brightens the ball immediately.
                        handler.removeMessages(SUSPEND_LIGHT);
                        handler.sendEmptyMessage(SUSPEND);
                        touchState = 0;
                        downRawX =rawX;
                        downRawY =rawY;
                        // getX and getY are relative to the ball view, unlike getRawX and getRawY.
                        touchOffsetX = event.getX();
                        touchOffsetY = event.getY();
                        // Returning false on down lets the view's own touch handling track the
                        // gesture so a click can still fire.
                        used = false;
                        pressed = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchState = 2;
                        double moveL = Math.pow(rawX - downRawX, 2) + Math.pow(rawY - downRawY, 2);
                        //follow the finger.
                        updateWindowLayout(UPDATE_TOP);
                        // Counts move events; more than 10 rules out a click even when the finger
                        // returns near its start.
                        pressed++;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchState = 1;
                        // Snapping only runs with non-negative coordinates. Otherwise
                        // suspendParams keeps the last drag position.
                        if (rawX >= 0 && touchOffsetX >= 0 && touchOffsetY >= 0) {
                            int suspendViewXTemp = (int) (rawX - touchOffsetX);
                            int screenWidth = FloatTouchService.this.screenWidth;
                            Log.d("FolatTouchService", "screenWidth: " + screenWidth);
                            // Example with screenWidth 1080 and half 540: a left edge at 400 gives
                            // 480 < 540, so x becomes 0. A left edge at 470 gives 550, so x
                            // becomes 1080.
                            if (suspendViewXTemp + 10 * 8 < (screenWidth / 2)) {
                                suspendParams.x = 0;
                            } else {
                                suspendParams.x = screenWidth;
                            }
                            // y follows the finger minus the grab offset and is clamped only at
                            // the top.
                            suspendParams.y = (int) (rawY - touchOffsetY);
                            if( suspendParams.y < 0)
                                suspendParams.y = 0;
                        }
                        updateWindowLayout(UPDATE_END);

                        // Squared distance is compared with 2500 to avoid a square root. Example:
                        // a move of 30 px across and 40 px down gives 900 + 1600 = 2500, which is
                        // not above 2500, so it still counts as no move.
                        moveL = Math.pow(rawX - downRawX, 2) + Math.pow(rawY - downRawY, 2);
                        //if moveL >50*50 ,moved. else, no move.
                        used = moveL > (50 * 50);

                        //no move and at most 10 move events, click.
                        if (!used && pressed <= MAX_PRESS_COUNT_TO_CLICK) {
                            used = false;
                        } else {
                            used = true;
                        }
                        Log.d("FolatTouchService", "used: "+used);
                        Log.d("FolatTouchService", "pressed: " +pressed);
                        // Cleared after each gesture; the next ACTION_DOWN sets them again.
                        touchOffsetY = 0;
                        touchOffsetX = 0;

                        //send delay to light suspend
                        handler.sendEmptyMessageDelayed(SUSPEND_LIGHT, SUSPEND_LIGHT_DELAY);
                        break;
                }
                // true consumes the release, so onClick does not run after a drag; false lets the
                // click through.
                return used;
            }
        });

        // Example: clicks at 1000, 1200 and 1450 ms open the menu only at 1000. Each ignored click
        // moves lastClickTime forward, so the next click has to come at least 300 ms after the
        // previous ignored one, e.g. at 1750 ms.
        suspendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < CONFIRM_TIME) {
                    lastClickTime = System.currentTimeMillis();
                }
                else {
                    lastClickTime = System.currentTimeMillis();
                    Log.i("FolatTouchService","onClick suspend view.");
                    handler.sendEmptyMessage(ACTION_SUSPEND_CLICK);
                }
            }
        });
    }

    /**
     * A full-screen window, sized in pixels, that hosts the right-side menu panel.
     */
    private void addRightMenuView() {
        Log.i("FolatTouchService","addMenuViewRight.");
        rightMenuParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            rightMenuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            rightMenuParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // These flags replace the defaults and let the window span the whole display, including
        // beyond the usual decor bounds.
        rightMenuParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        rightMenuParams.gravity = Gravity.LEFT | Gravity.TOP;
        rightMenuParams.x = 0;
        rightMenuParams.y = 0;
        rightMenuParams.width = screenWidth;
        rightMenuParams.height = screenHeight;
        rightMenuParams.format = PixelFormat.TRANSPARENT;
        // A translucent background shades the screen behind the open menu.
        rightMenuFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.color_transparent_4c));
        windowManager.addView(rightMenuFrame, rightMenuParams);
        // Stays invisible until a tap on the ball opens it.
        rightMenuFrame.setVisibility(View.INVISIBLE);
    }

    private void addLeftMenuView() {
        Log.i("FolatTouchService","addMenuViewLeft.");
        leftMenuParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            leftMenuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            leftMenuParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Uses MATCH_PARENT at first. onConfigurationChanged later replaces it with pixel sizes.
        leftMenuParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        leftMenuParams.gravity = Gravity.LEFT | Gravity.TOP;
        leftMenuParams.x = 0;
        leftMenuParams.y = 0;
        leftMenuParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        leftMenuParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        leftMenuParams.format = PixelFormat.TRANSPARENT;
        leftMenuFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.color_transparent_4c));
        windowManager.addView(leftMenuFrame, leftMenuParams);
        leftMenuFrame.setVisibility(View.INVISIBLE);
    }
    private void addAllViews(){
        // Each add reads views built by initViews, so this must run after it.
        addSuspendView();
        addRightMenuView();
        addLeftMenuView();
    }

    private void initRightMenuView() {
        Log.i("FolatTouchService","initMenuViewRight.");
        rightMenuFrame = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.action_view_frame_layout_right, null);
        rightMenuView = (FrameLayout) rightMenuFrame.findViewById(R.id.action_menu_view);
        rightLockButton = (ImageView) rightMenuFrame.findViewById(R.id.btn_lock);
        rightHomeButton = (ImageView) rightMenuFrame.findViewById(R.id.btn_home);
        rightBackButton = (ImageView) rightMenuFrame.findViewById(R.id.btn_back);
        rightMenuButton = (ImageView) rightMenuFrame.findViewById(R.id.btn_menu);
        rightRetractButton = (ImageView) rightMenuFrame.findViewById(R.id.btn_retract);

        // The frame, the panel and every button share one listener, so taps on the shaded area
        // outside the panel also reach it.
        rightMenuFrame.setOnClickListener(actionClickListener);
        rightMenuView.setOnClickListener(actionClickListener);
        rightLockButton.setOnClickListener(actionClickListener);
        rightHomeButton.setOnClickListener(actionClickListener);
        rightBackButton.setOnClickListener(actionClickListener);
        rightMenuButton.setOnClickListener(actionClickListener);
        rightRetractButton.setOnClickListener(actionClickListener);
    }

    private void initLeftMenuView() {
        Log.i("FolatTouchService","initActionViewLeft.");
        leftMenuFrame = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.action_view_frame_layout_left, null);
        leftMenuView = (FrameLayout) leftMenuFrame.findViewById(R.id.action_menu_view);
        leftLockButton = (ImageView) leftMenuFrame.findViewById(R.id.btn_lock);
        leftHomeButton = (ImageView) leftMenuFrame.findViewById(R.id.btn_home);
        leftBackButton = (ImageView) leftMenuFrame.findViewById(R.id.btn_back);
        leftMenuButton = (ImageView) leftMenuFrame.findViewById(R.id.btn_menu);
        leftRetractButton = (ImageView) leftMenuFrame.findViewById(R.id.btn_retract);

        // Same wiring as the right menu; both menus share the one listener instance.
        leftMenuFrame.setOnClickListener(actionClickListener);
        leftMenuView.setOnClickListener(actionClickListener);
        leftLockButton.setOnClickListener(actionClickListener);
        leftHomeButton.setOnClickListener(actionClickListener);
        leftBackButton.setOnClickListener(actionClickListener);
        leftMenuButton.setOnClickListener(actionClickListener);
        leftRetractButton.setOnClickListener(actionClickListener);
    }

    private void initViews(){
        // The ball is inflated first. Both menus attach actionClickListener, which onCreate
        // creates before this call.
        initSuspendView();
        initRightMenuView();
        initLeftMenuView();
    }

    /**
     * The Out fields must stay fields because the delayed collapse runnable reads them after
     * handleMessage returns.
     */
    private Animation leftHomeIn;
    private Animation leftBackIn;
    private Animation leftMenuIn;
    private Animation leftTaskIn;
    private Animation leftLockIn;
    private Animation leftViewIn;
    private Animation leftRetractIn;
    private Animation leftHomeOut;
    private Animation leftBackOut;
    private Animation leftMenuOut;
    private Animation leftTaskOut;
    private Animation leftLockOut;
    private Animation leftViewOut;
    private Animation leftRetractOut;

    private Animation rightHomeIn;
    private Animation rightBackIn;
    private Animation rightMenuIn;
    private Animation rightTaskIn;
    private Animation rightLockIn;
    private Animation rightViewIn;
    private Animation rightRetractIn;
    private Animation rightHomeOut;
    private Animation rightBackOut;
    private Animation rightMenuOut;
    private Animation rightTaskOut;
    private Animation rightLockOut;
    private Animation rightViewOut;
    private Animation rightRetractOut;

    /**
     * UPDATE_TOP moves the ball to follow the finger. UPDATE_END applies params that were already
     * set. CONFIG_CHANGED re-snaps the ball to an edge of the new width. A rotation swaps width and
     * height, so the stored position is measured against the new height, the old width.
     */
    private void updateWindowLayout(int what) {
        switch (what) {
            case UPDATE_TOP:
                // Drag example: a raw x of 500 with a grab offset of 40 puts the ball's left edge
                // at 460.
                suspendParams.x = (int) (rawX - touchOffsetX);
                suspendParams.y = (int) (rawY - touchOffsetY);
                windowManager.updateViewLayout(suspendView, suspendParams);
                break;
            case UPDATE_END:
                Log.d("FolatTouchService", "y: " + rawY);
                windowManager.updateViewLayout(suspendView, suspendParams);
                break;
            case CONFIG_CHANGED:
                if (suspendParams.x >= 0) {
                    int screenWidth = this.screenWidth;
                    Log.d("FolatTouchService", "screenWidth: " + screenWidth);
                    // Example after turning to landscape with width 2340 and height 1080: a ball
                    // at the old right edge, x 1080, gives 1160, not below 540, so x becomes 2340.
                    // A ball at 0 gives 80 < 540 and stays at 0.
                    if (suspendParams.x + 10 * 8 < (screenHeight / 2)) {
                        suspendParams.x = 0;
                    } else {
                        suspendParams.x = screenWidth;
                    }
                    // Scales y by height over width to keep its relative height. Example: y 1170
                    // gives 1170*1080/2340 = 540. Multiplying before dividing stops the integer
                    // division from truncating to 0.
                    suspendParams.y = suspendParams.y * screenHeight / screenWidth;
                } else {
                    // A negative x resets the ball to the right edge, halfway down.
                    suspendParams.x = screenWidth;
                    suspendParams.y = screenHeight / 2;
                }
                windowManager.updateViewLayout(suspendView, suspendParams);
                break;
        }
    }

    // Add right/left margin of menu by status of suspend icon.
    private void updateMenuTopMargin(int menu) {
        // Centres the panel on the ball. Example: y 800, menu 600, ball 120 and status bar 60 give
        // 800 - 300 + 60 + 60 = 620. The result is then clamped to between 0 and screenHeight -
        // actionMenuHeight.
        int margionTop = suspendParams.y - actionMenuHeight/2 + suspendHeight/2 + statusBarHeight;
        Log.d("FolatTouchService", "margionTop= " +margionTop + ";mActionMenuViewHeight= " +actionMenuHeight +";mSuspendViewHeight= " +suspendHeight);
        if(margionTop < 0) {
            margionTop = 0;
        } else if((margionTop > (screenHeight - actionMenuHeight))) {
            margionTop = screenHeight - actionMenuHeight;
        }
        FrameLayout.LayoutParams lparams = null;
        switch (menu) {
            case LOCATION_LEFT:
                lparams = (FrameLayout.LayoutParams) leftMenuView.getLayoutParams();
                lparams.topMargin = margionTop;
                leftMenuView.setLayoutParams(lparams);
                break;
            case LOCATION_RIGHT:
                lparams = (FrameLayout.LayoutParams) rightMenuView.getLayoutParams();
                lparams.topMargin = margionTop;
                rightMenuView.setLayoutParams(lparams);
                break;
        }
    }

    //Keep-show-on-top view.
    public void showFloatView() {
        // Only the ball is shown; the menus stay as they are.
        showSuspendView();
    }

    //Keep-hide-on-top view.
    public void hideFloatView() {
        // Any exception thrown while hiding is caught and ignored.
        try {
            handler.sendEmptyMessage(SUSPEND);
            // GONE hides all three windows while the keep-on-top loop keeps re-applying the ball's
            // params.
            suspendView.setVisibility(View.GONE);
            rightMenuFrame.setVisibility(View.GONE);
            leftMenuFrame.setVisibility(View.GONE);
        }catch (Exception e){
        }
    }

    //broadcast, update recording state
    public void registerUpdateReceiver() {
        // Only broadcasts with action ACTION_UPDATE from holders of BROADCAST_PERMISSION reach
        // updateRecordingState.
        buttonReceiver = new ButtonBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addCategory("android.intent.category.DEFAULT");
        // Stays registered until releaseViews unregisters it in onDestroy.
        registerReceiver(buttonReceiver, filter, BROADCAST_PERMISSION, null);
    }

    /**
     * The single running timer; each logged-in update replaces it.
     */
    private ValueAnimator timerAnimator;

    public void setTimerText(String txt) {
        // Empty text shows the static recording icon, and non-empty text shows the timer frame.
        recFrame.setVisibility(txt.isEmpty() ? View.GONE : View.VISIBLE);
        recTable.setVisibility(txt.isEmpty() ? View.VISIBLE : View.GONE);
        if (txt != null) {
            timerText.setText(txt);
        }

    }
    /**
     * Logged in: the timer restarts from 00:00 with a new animator, replacing the old one.
     * Otherwise a running timer is cancelled and the static icon returns.
     */
    public void updateRecordingState() {
        if (BaseApplication.isLoggedIn()) {
            timerText.setText("00:00");
            recFrame.setVisibility(View.VISIBLE);
            recTable.setVisibility(View.GONE);
            // The old animator is cancelled first so two animators cannot both write the timer
            // text.
            if (timerAnimator != null) timerAnimator.cancel();
            timerAnimator = createTimerAnimator();
            timerAnimator.start();
        } else {
            if (timerAnimator != null && timerAnimator.isStarted()) {
                timerAnimator.cancel();
            }
            recTable.setVisibility(View.VISIBLE);
            recFrame.setVisibility(View.GONE);
        }
    }

    public void refreshMenuIcons() {
        // Posted rather than run directly, so the icons change on the Handler's thread.
        handler.sendEmptyMessage(ACTION_SUSPEND_DISMISS);
    }

    private void releaseViews(){
        unregisterReceiver(buttonReceiver);
        // The keep-on-top loop is stopped before windowManager is nulled, because the runnable
        // calls it.
        handler.removeCallbacks(keepOnTopRunnable);
        // Removes the three windows that addAllViews added.
        windowManager.removeView(suspendView);
        windowManager.removeView(leftMenuFrame);
        windowManager.removeView(rightMenuFrame);
        windowManager = null;
        actionClickListener = null;
        // true also removes any foreground notification.
        stopForeground(true);
    }

    private ValueAnimator createTimerAnimator() {
        // Counts 0 to 1,000,000 linearly over 1,000,000,000 ms, which is one step per 1000 ms, so
        // the value equals elapsed seconds.
        ValueAnimator timerAnimator = ValueAnimator.ofInt(0, 1000000);
        timerAnimator.setDuration(1000000000L);
        timerAnimator.setInterpolator(new LinearInterpolator());
        timerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int time = (Integer) animation.getAnimatedValue();
                // Example: 125 s gives seconds 5 and minutes 2, shown as "02:05". At 6000 s the
                // minutes reach 100 and print three digits, "100:00".
                String num = (time % 60) <10 ? "0" + (time % 60) : (time % 60) + "";
                String num2 = (time / 60) <10 ? "0" + (time / 60) : (time / 60) + "";
                timerText.setText(num2 +":" +num);
            }
        });
        return timerAnimator;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("FolatTouchService","onConfigurationChanged.");
        // Only a switch between portrait and landscape is handled; other configuration changes
        // leave the orientation and layout as they are.
        if(orientation != newConfig.orientation){
            if((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE 
					|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    &&(orientation == Configuration.ORIENTATION_LANDSCAPE 
					|| orientation == Configuration.ORIENTATION_PORTRAIT)){
                orientation = newConfig.orientation;
                // The static metrics object is refilled with the rotated display's real size.
                windowManager.getDefaultDisplay().getRealMetrics(sDisplayMetrics);
                Log.i("FolatTouchService", "onConfigurationChanged. mDisplayMetrics == " + sDisplayMetrics.toString());
                int newScreenWidth = sDisplayMetrics.widthPixels;
                int newScreenHeight = sDisplayMetrics.heightPixels;
                screenWidth = newScreenWidth;
                screenHeight = newScreenHeight;
                // Both menu windows are resized to the new pixel dimensions.
                leftMenuParams.width= screenWidth;
                leftMenuParams.height= screenHeight;
                windowManager.updateViewLayout(leftMenuFrame, leftMenuParams);
                rightMenuParams.width= screenWidth;
                rightMenuParams.height= screenHeight;
                windowManager.updateViewLayout(rightMenuFrame, rightMenuParams);
                // Runs after screenWidth and screenHeight are updated, because the CONFIG_CHANGED
                // branch reads the new values.
                updateWindowLayout(CONFIG_CHANGED);
                // Both panels are re-centred, even the invisible one, so either can open correctly
                // beside the ball.
                updateMenuTopMargin(LOCATION_LEFT);
                updateMenuTopMargin(LOCATION_RIGHT);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i("FolatTouchService","onDestroy.");
        // Unregisters the receiver, stops the keep-on-top loop and removes all overlay windows.
        releaseViews();
        Log.i("FolatTouchService","onDestroy end.");
    }


}
