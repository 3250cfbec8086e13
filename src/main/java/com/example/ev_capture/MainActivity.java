package com.example.ev_capture;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseActivity;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.cameracapture.CameraCaptureActivity;
import com.example.ev_capture.floatwindow.FloatTouchService;
import com.example.ev_capture.floatwindow.camera.FloatCameraService;
import com.example.ev_capture.manager.CaptureManager;
import com.example.ev_capture.member.MemberChecker;
import com.example.ev_capture.utils.ShareUtils;
import com.example.ev_capture.wifitransfer.WifiActivity;

/**
 * The main screen: screen recording, camera recording, the floating camera and ball, and the
 * Wi-Fi transfer. It also receives the overlays' play, edit, vip and float_btn broadcasts.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    private Button screenRecordButton;
    private Button floatCameraButton;
    private Button floatBallButton;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("event.receiver.play".equals(action)) {
                openVideo(Intent.ACTION_VIEW, intent.getStringExtra("path"));
            } else if ("event.receiver.edit".equals(action)) {
                openVideo(Intent.ACTION_EDIT, intent.getStringExtra("path"));
            } else if ("event.receiver.vip".equals(action)) {
                MemberChecker.requestMembership(MainActivity.this);
            } else if ("event.receiver.float_btn".equals(action)) {
                setFloatCameraLabel(intent.getBooleanExtra("state", false));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BaseApplication.mainActivity = this;
        screenRecordButton = findViewById(R.id.main_screen_record);
        floatCameraButton = findViewById(R.id.main_float_camera);
        floatBallButton = findViewById(R.id.main_float_ball);
        screenRecordButton.setOnClickListener(this);
        floatCameraButton.setOnClickListener(this);
        floatBallButton.setOnClickListener(this);
        findViewById(R.id.main_camera_record).setOnClickListener(this);
        findViewById(R.id.main_file_transfer).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("event.receiver.play");
        filter.addAction("event.receiver.edit");
        filter.addAction("event.receiver.vip");
        filter.addAction("event.receiver.float_btn");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setScreenRecordLabel();
        setFloatCameraLabel(FloatCameraService.serviceRunning);
        setFloatBallLabel(FloatTouchService.isFloatShown);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_screen_record) {
            CaptureManager capture = CaptureManager.getInstance();
            if (capture.isRecording()) {
                capture.stopCapture();
            } else {
                capture.prompt(null);
            }
            setScreenRecordLabel();
        } else if (id == R.id.main_camera_record) {
            CameraCaptureActivity.startCameraCapture(this);
        } else if (id == R.id.main_float_camera) {
            FloatCameraService.toggle(this);
        } else if (id == R.id.main_float_ball) {
            // The service flips isFloatShown when it handles the command; the label follows the
            // command that was sent.
            boolean shown = FloatTouchService.isFloatShown;
            boolean sent = shown ? FloatTouchService.hideFloat(this) : FloatTouchService.showFloat(this);
            setFloatBallLabel(sent != shown);
        } else if (id == R.id.main_file_transfer) {
            startActivity(new Intent(this, WifiActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CaptureManager.REQUEST_SCREEN_CAPTURE) {
            CaptureManager.getInstance().onConsentResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (BaseApplication.mainActivity == this) {
            BaseApplication.mainActivity = null;
        }
        super.onDestroy();
    }

    private void setScreenRecordLabel() {
        screenRecordButton.setText(CaptureManager.getInstance().isRecording()
                ? R.string.screen_record_stop : R.string.screen_record_start);
    }

    private void setFloatCameraLabel(boolean on) {
        floatCameraButton.setText(on ? R.string.float_camera_off : R.string.float_camera_on);
    }

    private void setFloatBallLabel(boolean shown) {
        floatBallButton.setText(shown ? R.string.float_ball_hide : R.string.float_ball_show);
    }

    /** Opens the video at path with action through the app's FileProvider. */
    private void openVideo(String action, String path) {
        if (path == null || path.isEmpty()) return;
        try {
            Uri uri = ShareUtils.contentUri(this, path);
            Intent intent = new Intent(action);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.d(TAG, "openVideo: " + e);
        }
    }
}
