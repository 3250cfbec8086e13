package com.example.ev_capture.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.manager.CaptureManager;

/**
 * Clicks on the ball's menu. Every click closes the menu by sending ACTION_SUSPEND_LONG_CLICK
 * (102) to FloatTouchService's handler; arg2 203 marks a click that changed the recording.
 */
public class ActionClickListener implements View.OnClickListener {
    private static final int ACTION_SUSPEND_LONG_CLICK = 102;
    private static final int RECORDING_CHANGED = 203;

    private final Handler handler;
    /** Set by the service when it opens the menu; cleared once the menu is closed. */
    public boolean menuShowing;

    /** Only the handler is kept: the menu's actions go through BaseApplication. */
    public ActionClickListener(Handler handler, Context context, FloatTouchService service) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log.d("ActionClickListener", "onClick " + id);
        if (id == R.id.btn_home || id == R.id.btn_menu) {
            closeMenu(0);
            BaseApplication.instance.openMain();
        } else if (id == R.id.btn_lock) {
            CaptureManager capture = CaptureManager.getInstance();
            if (capture.isRecording()) {
                capture.stopCapture();
            } else {
                BaseApplication.instance.syncRecordingService();
            }
            closeMenu(RECORDING_CHANGED);
        } else if (id == R.id.btn_back && BaseApplication.isLoggedIn()) {
            // Pause / resume of a live session; dormant while the sign-in stand-in never logs in.
            BaseApplication.instance.syncRecordingService();
            closeMenu(RECORDING_CHANGED);
        } else {
            // btn_back when not logged in, btn_retract, the menu container and the frames.
            closeMenu(0);
        }
    }

    private void closeMenu(int arg2) {
        Message msg = handler.obtainMessage(ACTION_SUSPEND_LONG_CLICK);
        msg.arg2 = arg2;
        handler.sendMessage(msg);
        menuShowing = false;
    }
}
