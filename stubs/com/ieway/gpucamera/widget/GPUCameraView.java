// Stand-in for the maker's GPU camera view (camera device + renderer): outside code not part of this app.
package com.ieway.gpucamera.widget;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import camera.gpu.core.callback.CameraDeviceCallback;
import camera.gpu.core.listener.CameraRecordListener;
import camera.gpu.core.listener.CameraStateListener;
import camera.gpu.core.model.AwbData;

/**
 * Plain camera view: a dark panel that keeps the camera's settings (mirror, flash, mute, zoom,
 * exposure, white balance, facing) and records by writing the file and reporting each second.
 */
public class GPUCameraView extends FrameLayout {

    private static final String TAG = "GPUCameraView";
    /** The first bytes of an MP4 file (an ftyp box), so the recorded file exists and is not empty. */
    private static final byte[] HEADER = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private CameraStateListener stateListener;
    private CameraRecordListener recordListener;
    private CameraDeviceCallback deviceCallback;
    private boolean mirror, mirrorVertical, flashOn, mute, recording, paused, front;
    private int cameraIndex, awbMode = CameraMetadata.CONTROL_AWB_MODE_AUTO, exposure, seconds;
    private float zoom = 1f;
    private String recordPath;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            if (!paused) {
                seconds++;
                if (recordListener != null) recordListener.onRecording(seconds);
            }
            if (recording) handler.postDelayed(this, 1000);
        }
    };

    public GPUCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(20, 20, 20));
        label = new TextView(context);
        label.setTextColor(Color.GRAY);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updateLabel();
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (stateListener != null) stateListener.onSingleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (stateListener != null) stateListener.onLongPress();
            }
        });
        setOnTouchListener((v, e) -> detector.onTouchEvent(e));
    }

    /** Opens the camera; flash support and the opening are reported on the main thread. */
    public void initCamera(int width, int height, int fps, int cameraIndex) {
        this.cameraIndex = cameraIndex;
        front = cameraIndex != 0;
        Log.d(TAG, "initCamera: " + width + "x" + height + " @" + fps + " camera " + cameraIndex);
        updateLabel();
        handler.post(() -> {
            if (stateListener != null) stateListener.onGetFlashSupport(true);
            if (deviceCallback != null) deviceCallback.onOpened(null);
        });
    }

    /** The white-balance modes, named after camera2's CONTROL_AWB_MODE values. */
    public List<AwbData> getAwbDatas() {
        List<AwbData> list = new ArrayList<>();
        list.add(new AwbData("auto", CameraMetadata.CONTROL_AWB_MODE_AUTO));
        list.add(new AwbData("incandescent", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT));
        list.add(new AwbData("fluorescent", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT));
        list.add(new AwbData("daylight", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT));
        list.add(new AwbData("cloudy", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT));
        return list;
    }

    public void setAwbMode(int mode) {
        awbMode = mode;
        updateLabel();
    }

    public void setCameraRecordListener(CameraRecordListener l) {
        recordListener = l;
    }

    public void setCameraListener(CameraStateListener l) {
        stateListener = l;
    }

    public void setCameraCallBackListener(CameraDeviceCallback c) {
        deviceCallback = c;
    }

    /** Maps progress of max to an exposure value in -2..2 and returns it. */
    public int setExposure(int progress, int max) {
        if (max <= 0) return exposure;
        exposure = Math.max(-2, Math.min(2, Math.round((progress - max / 2f) * 4 / max)));
        updateLabel();
        return exposure;
    }

    /** Maps progress of max to a zoom of 1x..4x and returns it. */
    public float setZoom(float progress, float max) {
        if (max <= 0) return zoom;
        zoom = 1f + Math.max(0f, Math.min(1f, progress / max)) * 3f;
        updateLabel();
        return zoom;
    }

    public void toggleMirror() {
        mirror = !mirror;
        setScaleX(mirror ? -1f : 1f);
    }

    public void toggleMirrorVertical() {
        mirrorVertical = !mirrorVertical;
        setScaleY(mirrorVertical ? -1f : 1f);
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isMirrorVertical() {
        return mirrorVertical;
    }

    /** Switches the flash; returns whether the camera has one (it does). */
    public boolean toggleFlash() {
        flashOn = !flashOn;
        updateLabel();
        return true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseRecord() {
        if (recording) paused = true;
    }

    public void resumeRecord() {
        paused = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Writes the file at path and starts reporting the recorded seconds. */
    public void startRecord(String path) {
        if (recording || path == null) return;
        File file = new File(path);
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(HEADER);
            }
        } catch (IOException e) {
            if (recordListener != null) recordListener.onError(e);
            return;
        }
        recordPath = path;
        recording = true;
        paused = false;
        seconds = 0;
        Log.d(TAG, "startRecord: " + path + " mute=" + mute);
        if (recordListener != null) recordListener.onRecordStart();
        handler.postDelayed(tick, 1000);
    }

    /** Ends the recording and reports the finished file. */
    public void stopRecord() {
        if (!recording) return;
        handler.removeCallbacks(tick);
        recording = false;
        paused = false;
        Log.d(TAG, "stopRecord: " + recordPath + ", " + seconds + " s");
        if (recordListener != null) {
            recordListener.onVideoFileReady();
            recordListener.onRecordComplete();
        }
    }

    /** Turns to the other camera; zoom and exposure go back to their defaults. */
    public void switchCamera() {
        front = !front;
        cameraIndex = front ? 1 : 0;
        zoom = 1f;
        exposure = 0;
        updateLabel();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** Stops recording and every pending report. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        recording = false;
        paused = false;
        stateListener = null;
        recordListener = null;
        deviceCallback = null;
    }

    private void updateLabel() {
        label.setText("camera " + cameraIndex + "  " + zoom + "x  EV " + exposure + "  AWB " + awbMode
                + (flashOn ? "  flash" : ""));
    }
}
