/*
 * Shows a live camera preview inside a floating window, with exit, flip and zoom controls that
 * hide themselves after three seconds. The constructor inflates the layout and records the first
 * front-facing and first back-facing camera. When the TextureView's surface becomes available,
 * selectCamera picks the camera and a preview resolution, and updateTransform fits the image to
 * the display rotation. openCamera then starts a chain of callbacks: onOpened,
 * createPreviewSession, onConfigured and finally startPreview's repeating request. Flipping and
 * restarting reuse the shared currentCameraId, currentCharacteristics and previewSize, and they
 * close the open camera before reopening it. Camera failures show a toast and stop
 * FloatCameraService, and a resolution whose aspect ratio differs from the window asks the service
 * to recreate the window.
 */
package com.example.ev_capture.floatwindow.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.utils.ToastUtils;
import com.example.ev_capture.floatwindow.menu.FloatMenuService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FloatCameraWindow extends LinearLayout implements TextureView.SurfaceTextureListener, View.OnClickListener, View.OnTouchListener {

    private Context context;
    private TextureView textureView; // 预览显示的view

    private RelativeLayout controlArea; // 控制区域
    private ImageView exitView; // 退出按钮
    private ImageView flipView; // 翻转摄像头按钮
    private ImageView zoomView; // 缩放按钮


    private CameraManager cameraManager; // 相机管理器
    /**
     * Holds every id from the CameraManager, but only the first front-facing id and the first
     * back-facing id are kept below.
     */
    private String[] cameraIds;
    private String frontCameraId; // 前置摄像头Id
    /**
     * Set together with frontCameraId in initViews, so either both are null or both are set; the
     * back pair follows the same rule.
     */
    private CameraCharacteristics frontCharacteristics;
    private String backCameraId; // 后置摄像头Id
    private CameraCharacteristics backCharacteristics;

    private CameraDevice cameraDevice;
    private CameraCharacteristics currentCharacteristics; // 当前摄像头属性
    private CameraCaptureSession captureSession; // 会话
    private CaptureRequest previewRequest;
    private CaptureRequest.Builder previewRequestBuilder;

    private Surface previewSurface; // 展示相机数据的surface
    private String currentCameraId; // 当前的cameraId

    private int previewWidth = 600; // 外部设置的宽
    private int previewHeight = 600; // 外部设置的高
    /**
     * Starts as 600x600 to match the window defaults and is replaced by a real camera output size
     * in selectCamera or restartPreview.
     */
    private Size previewSize = new Size(previewWidth, previewHeight); // 选中的camera支持的分辨率

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the view,
     * normally the main thread, and the auto-hide runnable runs there.
     */
    private Handler handler = new Handler();
    // 3s后自动隐藏控制区域
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (controlArea == null) return;
            if (controlArea.getVisibility() == View.VISIBLE) {
                controlArea.setVisibility(View.GONE);
            }
        }
    };

    public FloatCameraWindow(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.window, this);
        this.context = context;

        initViews();
    }

    /**
     * Receives the open result for openCamera. Success moves on to building the preview session;
     * disconnection or an error closes the device, clears the field and tears down the whole
     * floating window.
     */
    CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        // 打开相机
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            createPreviewSession();
        }

        // 相机断开连接
        @Override
        public void onDisconnected(CameraDevice camera) {
            stopFloatCamera();
            // 关闭连接
            camera.close();
            cameraDevice = null;
            ToastUtils.INSTANCE.show(getContext().getString(R.string.camera_disconnect_retry));
        }

        // 发生错误
        @Override
        public void onError(CameraDevice camera, int error) {
            stopFloatCamera();
            // 关闭连接
            camera.close();
            cameraDevice = null;
            ToastUtils.INSTANCE.show(getContext().getString(R.string.open_camera_failed_check));
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
        }
    };

    // 点击处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 退出按钮
            case R.id.iv_exit_cam:
                stopFloatCamera();
                break;

            // 翻转按钮
            case R.id.iv_flip_cam:
                flipCamera();
                break;
        }
    }

    // 选择合适的分辨率
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> higherEnough = new ArrayList<>();
        List<Size> fourThree = new ArrayList<>();


        // 分辨率宽高相等的数据
        for (Size option : choices) {
            if (option.getWidth() == option.getHeight()) {
                bigEnough.add(option);
            }
        }
        // The comparator subtracts o1's area from o2's, reversing the order, so Collections.min
        // returns the largest square size. For example, with 1080x1080 and 720x720 on offer,
        // 1080x1080 wins.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    return Long.signum(o2.getWidth() * o2.getHeight() - o1.getWidth() * o1.getHeight());
                }
            });
        }

        // 宽高比为4:3的数据
        for (Size option : choices) {
            // Checks 4:3 in either orientation with exact float equality. 1440x1080 gives
            // 1080/1440 = 0.75 exactly, so it matches.
            float ratio1 = option.getHeight() * 1.0f / option.getWidth();
            float ratio2 = option.getWidth() * 1.0f / option.getHeight();
            if (ratio1 == 0.75f || ratio2 == 0.75f) {
                if (width > height) {
                    if (option.getWidth() >= width && option.getHeight() >= height)
                        fourThree.add(option);
                } else {
                    if (option.getWidth() >= height && option.getHeight() >= width)
                        fourThree.add(option);
                }
            }
        }
        // 分辨率宽高满足需求的数据
        if (fourThree.size() <= 0) {
            for (Size option : choices) {
                if (width > height) {
                    if (option.getWidth() >= width && option.getHeight() >= height)
                        higherEnough.add(option);
                } else {
                    if (option.getWidth() >= height && option.getHeight() >= width)
                        higherEnough.add(option);
                }
            }

            if (higherEnough.size() > 0) {
                return Collections.min(higherEnough, new Comparator<Size>() {
                    @Override
                    public int compare(Size o1, Size o2) {
                        // 最小的
                        return Long.signum(o1.getWidth() * o1.getHeight() - o2.getWidth() * o2.getHeight());
                    }
                });
            } else {
                return choices[0];
            }
        } else {
            // 4:3中面积最小的
            return Collections.min(fourThree, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    // 求乘积，求差，差为正是正，为负是负
                    return Long.signum(o1.getWidth() * o1.getHeight() - o2.getWidth() * o2.getHeight());
                }
            });
        }
    }

    // 横屏时候需要使用相机分辨率的宽做机器的高
    private void updateTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) return;

        // Without the main activity there is no display rotation to read, so the current transform
        // is left unchanged.
        if (BaseApplication.mainActivity == null) return;
        int rotation = BaseApplication.mainActivity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight); // 显示用的textureView大小
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth()); // 原始相机图像数据的大小，交换机器的高和宽是默认状态翻转到横屏
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // In landscape, the buffer is centred over the view, stretched to fill it, scaled up to
        // cover, then rotated. With ROTATION_90 the value is 1, so 90*(1-2) = -90 degrees; with
        // ROTATION_270 the value is 3, giving +90 degrees.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    // 设置当前的cameraId，注意设备的横竖屏，确定使用哪个摄像头和使用哪个分辨率
    private void selectCamera(int ratioWidth, int ratioHeight) {
        // 如果不需要切换摄像头这里选择前置还是后置
        currentCameraId = frontCameraId != null ? frontCameraId : backCameraId;

        if (TextUtils.isEmpty(currentCameraId)) {
            return;
        }

        // 设置切换前后摄像头的配置
        if (currentCameraId == frontCameraId) {
            // 切换到后置
            if (frontCharacteristics == null) {
                currentCameraId = backCameraId;
                currentCharacteristics = backCharacteristics;
            } else {
                currentCharacteristics = frontCharacteristics;
            }
        } else if (currentCameraId == backCameraId) {
            // 切换到前置
            if (backCharacteristics == null) {
                currentCameraId = frontCameraId;
                currentCharacteristics = frontCharacteristics;
            } else {
                currentCharacteristics = backCharacteristics;
            }
        }

        // Nothing more can be done without characteristics, and previewSize keeps its earlier
        // value.
        if (currentCharacteristics == null) return;

        StreamConfigurationMap map = currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // 选择合适的预览分辨率
        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                ratioWidth, ratioHeight);
        // 在长宽比变形的时候需要停止当前的浮窗，重新生成
        if (previewSize.getWidth() * 1.0f / previewSize.getHeight() != (float) previewWidth / (float) previewHeight) {
            FloatCameraService.recreateWindow(BaseApplication.mainActivity);
        }
    }

    // 停止浮窗
    private void stopFloatCamera() {
        // Falls back to the application context when no activity exists, so the service can still
        // be stopped. The menu service is told first so that it can update its own state.
        Context ctx = BaseApplication.mainActivity != null ? BaseApplication.mainActivity : BaseApplication.instance;
        if (FloatMenuService.isRunning) {
            FloatMenuService.onCameraStopped(ctx);
        }
        Intent intent = new Intent(ctx, FloatCameraService.class);
        ctx.stopService(intent);
    }

    // 点击缩放按钮，放大缩小
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Toggles zoom through the service for touch events on the zoom button. Returning false
        // leaves the event unconsumed.
        if (v.getId() == zoomView.getId()) {
            FloatCameraService.toggleZoom(BaseApplication.mainActivity);
        }
        return false;
    }

    /**
     * Wires the buttons and the surface listener, then scans all cameras and records the first one
     * facing each direction. If the camera list cannot be read, the service is stopped, and the
     * auto-hide timer is still scheduled.
     */
    private void initViews() {
        textureView = findViewById(R.id.textureView);
        controlArea = findViewById(R.id.rl_control_area);
        exitView = findViewById(R.id.iv_exit_cam);
        flipView = findViewById(R.id.iv_flip_cam);
        zoomView = findViewById(R.id.iv_zoom_cam);


        exitView.setOnClickListener(this);
        flipView.setOnClickListener(this);
        zoomView.setOnTouchListener(this);
        textureView.setSurfaceTextureListener(this);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (TextUtils.isEmpty(frontCameraId)) {
                        frontCameraId = cameraId;
                        frontCharacteristics = characteristics;
                    }
                } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    if (TextUtils.isEmpty(backCameraId)) {
                        backCameraId = cameraId;
                        backCharacteristics = characteristics;
                    }
                }
            }
        } catch (CameraAccessException e) {
            ToastUtils.INSTANCE.show(getContext().getString(R.string.init_camera_failed) + e.getReason());
            stopCameraService();
        }
        // 3s后隐藏
        handler.postDelayed(hideControlsRunnable, 3000);
    }


    /**
     * Prepares the preview request aimed at previewSurface, so the session created next must
     * include that same surface. It uses automatic 3A control and continuous-video autofocus.
     */
    private void getPreviewRequestBuilder() {
        try {
            // 创建捕获请求
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            ToastUtils.INSTANCE.show(getContext().getString(R.string.create_preview_failed) + e.getReason());
            stopCameraService();
        }
        previewRequestBuilder.addTarget(previewSurface);
        MeteringRectangle[] regions = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    // 打开相机
    void openCamera() {
        if (TextUtils.isEmpty(currentCameraId)) return;
        // 相机权限
        try {
            if (ContextCompat.checkSelfPermission(BaseApplication.instance,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            cameraManager.openCamera(currentCameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            ToastUtils.INSTANCE.show(getContext().getString(R.string.open_camera_failed) + e.getReason());
            stopCameraService();
        }
    }

    // 开始预览
    private void startPreview() {
        previewRequestBuilder.setTag("预览");
        previewRequest = previewRequestBuilder.build();

        try {
            captureSession.setRepeatingRequest(previewRequest, null, null);
        } catch (CameraAccessException e) {
            ToastUtils.INSTANCE.show(getContext().getString(R.string.init_camera_failed) + e.getReason());
            stopCameraService();
        } catch (IllegalStateException e) {
            ToastUtils.INSTANCE.show(getContext().getString(R.string.init_camera_failed) + getContext().getString(R.string.closed));
            stopCameraService();
        } catch (Exception e) {
            ToastUtils.INSTANCE.show(getContext().getString(R.string.init_camera_failed) + e.getMessage());
            stopCameraService();
        }
    }

    // 创建预览会话
    private void createPreviewSession() {
        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // The buffer size is set before the Surface is wrapped so the camera delivers frames
            // at previewSize rather than at the view's size.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // Releases the Surface from a previous session before a new one is made, since each
            // flip or restart builds a fresh one.
            if (previewSurface != null) previewSurface.release();
            previewSurface = new Surface(surfaceTexture);

            // The builder has to exist before the session is requested, because onConfigured
            // immediately builds and submits it in startPreview.
            getPreviewRequestBuilder();

            // 创建预览会话
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    startPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, null);
        } catch (CameraAccessException e) {
            Log.d("CameraAccessException", "startPreview: CameraAccessException " + e.toString());
            ToastUtils.INSTANCE.show(getContext().getString(R.string.camera_preview_failed) + e.getReason());
            stopCameraService();
        } catch (NullPointerException e) {
            stopCameraService();
            ToastUtils.INSTANCE.show(getContext().getString(R.string.open_camera_failed) + e.getMessage());
        }
    }

    /**
     * Unlike stopFloatCamera, this does nothing when the main activity is gone, and it does not
     * notify the menu service.
     */
    private void stopCameraService() {
        if (BaseApplication.mainActivity == null) return;
        Intent intent = new Intent(BaseApplication.mainActivity, FloatCameraService.class);
        BaseApplication.mainActivity.stopService(intent);
    }

    /**
     * Closes the session before the device it belongs to and nulls both fields, so repeated calls
     * do nothing.
     */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * This only stores the values. They take effect on the next selectCamera, restartPreview or
     * onOrientationChanged.
     */
    public void setWindowSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /**
     * Recomputes the preview size from the stored window size and reopens currentCameraId. When
     * the texture is not ready yet, it registers the listener again so onSurfaceTextureAvailable
     * can do the selection and opening later.
     */
    public void restartPreview() {
        try {
            if (textureView.isAvailable()) {
                StreamConfigurationMap map = currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size newSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                        previewWidth, previewHeight);
                // Compares the shape of the old size with the new one. Only a change in aspect
                // ratio makes the service recreate the window; either way, the new size is kept.
                if (previewSize.getWidth() * 1.0f / previewSize.getHeight() != (float) newSize.getWidth() / (float) newSize.getHeight()) {
                    previewSize = newSize;
                    FloatCameraService.recreateWindow(BaseApplication.mainActivity);
                } else {
                    previewSize = newSize;
                }
                openCamera();
            } else {
                textureView.setSurfaceTextureListener(this);
            }
        } catch(Exception e) {
        }
    }

    // 点击画布切换是否展示按钮
    public void handleClick() {
        if (controlArea.getVisibility() == View.VISIBLE) {
            controlArea.setVisibility(View.GONE);
            handler.removeCallbacks(hideControlsRunnable);
        } else {
            controlArea.setVisibility(View.VISIBLE);
            handler.postDelayed(hideControlsRunnable, 3000);
        }
    }

    /**
     * Switches between the front and back camera only when the other side's characteristics exist.
     * Otherwise it returns before closing anything, so the current preview keeps running.
     */
    public void flipCamera() {
        // 当前是前置且有后置时切到后置，否则从后置切到前置
        if (currentCameraId.equals(frontCameraId) && backCharacteristics != null) {
            currentCameraId = backCameraId;
            currentCharacteristics = backCharacteristics;
        } else {
            if (!currentCameraId.equals(backCameraId)) return;
            if (frontCharacteristics == null) return;
            currentCameraId = frontCameraId;
            currentCharacteristics = frontCharacteristics;
        }
        // The old device is closed before restartPreview opens the newly selected id, whose
        // onOpened then builds the new session.
        closeCamera();
        restartPreview();
    }

    /**
     * Uses the stored window size, not the TextureView's measured size, so the mapping follows the
     * latest setWindowSize values.
     */
    public void onOrientationChanged() {
        //重新映射分辨率
        updateTransform(previewWidth, previewHeight);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        selectCamera(previewWidth, previewHeight);
        updateTransform(previewWidth, previewHeight);
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTransform(previewWidth, previewHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself.
        closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
