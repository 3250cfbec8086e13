/*
 * Runs a full-screen camera screen that records MP4 videos through a GPUCameraView and drives its
 * buttons, seek bars and tips from the view's callbacks. onCreate binds views, initialises the
 * camera at screen size, asks for permissions, loads the white-balance list, then attaches
 * listeners, in that order. A record tap writes to a new file in the video directory and stores
 * its path in videoPath. The record listener later resets the UI, broadcasts progress and, a
 * second after stopping, hands the file on. Camera errors set the recording flag, which blocks
 * most buttons until the camera reopens; leaving the screen restores the float window hidden on
 * entry.
 */
package com.example.ev_capture.cameracapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import camera.gpu.core.callback.CameraDeviceCallback;
import camera.gpu.core.listener.CameraRecordListener;
import camera.gpu.core.listener.CameraStateListener;
import camera.gpu.core.model.AwbData;

import cn.ieway.evcapture.R;

import com.example.ev_capture.GuarderService;
import com.example.ev_capture.application.BaseActivity;
import com.example.ev_capture.application.BaseApplication;
import com.example.ev_capture.member.MemberChecker;
import com.example.ev_capture.cameracapture.adapter.AwbAdapter;
import com.example.ev_capture.utils.FileUtils;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.TimeFormatter;
import com.example.ev_capture.utils.ToastUtils;
import com.example.ev_capture.floatwindow.FloatTouchService;
import com.example.ev_capture.floatwindow.capture.FloatCaptureService;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.ieway.gpucamera.widget.GPUCameraView;
import com.xw.repo.BubbleSeekBar;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CameraCaptureActivity extends BaseActivity {
    
    /**
     * Built during activity construction on the main thread, so posted work runs there; only used
     * to delay the post-stop file handoff.
     */
    Handler handler = new Handler();

    //相机预览
    @BindView(R.id.cameraView)
    GPUCameraView gpuCameraView;
    //活动文本消息
    @BindView(R.id.tap_tips)
    LinearLayout tap_tips;
    //活动文本消息
    @BindView(R.id.tipsTv)
    TextView tipsTv;
    //活动文本消息
    @BindView(R.id.longtipsTv)
    TextView longTipsTv;
    //重启录制
    @BindView(R.id.cameraReStart)
    TextView cameraReStart;
    /**
     * Enabled or disabled by onGetFlashSupport, so taps only reach toggleFlash when the camera
     * reported flash support.
     */
    @BindView(R.id.flashBtn)
    ImageView flashBtn;
    @BindView(R.id.settingBtn)
    ImageView settingBtn;
    @BindView(R.id.mirrorBtn)
    ImageView mirrorBtn;
    @BindView(R.id.mirrorVerticalBtn)
    ImageView mirrorVerticalBtn;

    /**
     * Not changed by any code in this class.
     */
    @BindView(R.id.cameraTips)
    TextView cameraTips;
    /**
     * Holds the pause button and timer; shown on record start and hidden on stop and at setup.
     */
    @BindView(R.id.recordBox)
    LinearLayout recodeBox;
    //录制按钮
    @BindView(R.id.cameraRecord)
    ImageView cameraRecord;
    //录制暂停
    @BindView(R.id.cameraRecordPause)
    ImageView recordPause;
    //录制时长
    @BindView(R.id.recordTime)
    TextView recordTime;

    @BindView(R.id.switchCameraBtn)
    ImageView switchCameraBtn;
    /**
     * Shown when the camera errors or disconnects and hidden when it opens, through
     * updateStateTips.
     */
    @BindView(R.id.stateTips)
    LinearLayout stateTips;
    //调缩放
    @BindView(R.id.scaleSb)
    BubbleSeekBar scaleSb;
    /**
     * Shows the zoom returned by setZoom with one decimal, updated only on user drags.
     */
    @BindView(R.id.scaleTv)
    TextView scaleTv;
    //调曝光
    @BindView(R.id.exposureSb)
    BubbleSeekBar exposureSb;
    /**
     * Shows the value setExposure returns, not the raw bar progress.
     */
    @BindView(R.id.exposureTv)
    TextView exposureTv;
    //设置弹窗
    @BindView(R.id.settingPop)
    LinearLayout settingPop;
    /**
     * Horizontal list whose taps set the camera's white-balance mode; refilled from gpuCameraView
     * at several points because the list may be empty early on.
     */
    @BindView(R.id.awbRv)
    RecyclerView awbRv;



    //白平衡列表适配器
    private AwbAdapter awbAdapter;
    //相机出错或断开时为true
    private boolean  recording;
    //相机权限
    private boolean cameraPermissionGranted;
    //闪光灯
    private boolean flashOn = false;
    //是否处于长按提示状态
    private boolean tapTipsShowing;
    //录制存放目录
    private String videoDir;
    //单次录制最终名字
    private String videoPath;
    //屏幕尺寸
    private Point screenSize = new Point();
    //进入前悬浮窗是否显示
    private boolean  floatWindowShown;



    /*
    创建相机状态监听器
     */
    private CameraStateListener createCameraListener() {
        // Single tap and long press alternate through tapTipsShowing: a long press acts only when
        // the flag is false, showing the long hint and setting it; a single tap acts only when it
        // is true, showing the short hint and clearing it. Two long presses in a row show the hint
        // only once.
        return new CameraStateListener() {
            @Override
            public void onSingleTap() {
                //单次点击
                Log.d("camera_capture", "onSingleTap: ");
                if (tapTipsShowing){
                    setViewVisibility(longTipsTv,View.GONE);
                    setViewVisibility(tipsTv,View.VISIBLE);
                    setViewVisibility(tap_tips,View.VISIBLE);
                    // Each shown hint hides itself after 1000 ms; a pending hide from an earlier
                    // gesture still runs, so a quick follow-up hint can vanish early.
                    tap_tips.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(tap_tips,View.GONE);
                        }
                    }, 1000L);
                    tapTipsShowing = false;
                }
            }

            // Without flash support the button is disabled and shows the disabled icon. The mirror
            // icons and white-balance list are refreshed here as well, since initData filled the
            // list before any camera callback ran.
            @Override
            public void onGetFlashSupport(boolean supported) {
                Log.d("camera_capture", "onGetFlashSupport: " + supported);
                flashBtn.setEnabled(supported);
                setButtonImage(flashBtn,supported? R.drawable.icon_light_default_close:R.drawable.icon_light_disable);
                updateMirrorButtons();
                awbAdapter.setData(gpuCameraView.getAwbDatas());
            }

            @Override
            public void onLongPress() {
                //长按
                Log.d("camera_capture", "onLongPress: ");
                if (!tapTipsShowing){
                    setViewVisibility(longTipsTv,View.VISIBLE);
                    setViewVisibility(tipsTv,View.GONE);
                    setViewVisibility(tap_tips,View.VISIBLE);
                    tap_tips.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(tap_tips,View.GONE);
                        }
                    }, 1000L);
                    tapTipsShowing = true;
                }
            }
        };
    }
    /*
    创建相机回调监听器
     */
    private CameraDeviceCallback createCameraCallback() {
        // Opening clears the recording flag and hides the state tips; errors and disconnects set
        // it and show them. Every case goes through updateStateTips, which also stops any running
        // recording.
        return new CameraDeviceCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                super.onOpened(camera);

                    updateStateTips(false,View.GONE);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                super.onError(camera, error);
                updateStateTips(true,View.VISIBLE);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                super.onDisconnected(camera);
                updateStateTips(true,View.VISIBLE);
            }
        };
    }

    /**
     * onRecording and onFileSizeLimit switch to the UI thread before stopping. onRecordStart,
     * onRecordComplete and onError call the UI-updating helpers directly.
     */
    private CameraRecordListener createRecordListener() {
            return new CameraRecordListener() {
                @Override
                public void onVideoFileReady() {
                    Log.d("camera_capture", "onVideoFileReady: ");
                }
                @Override
                public void onRecording(final int time) {
                    Log.d("camera_capture", "onRecording: time:"+time+" / "+recordTime.getText().toString());
                    showRecordTime(time);
                    // For non-members a tick at 300 or more stops the recording, the five-minute
                    // limit the log names. Any later tick calls stop again, which does nothing
                    // once isRecording is false.
                    if (!MemberChecker.isMember()&& time>=300){
                        Log.d("MediaRecorder", "run: 非会员单次录制时限5分钟");
                        //关闭
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRecordingIfRunning();
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Log.d("camera_capture", "onError: "+e.toString());
                    onRecordError();
                }

                // Stops the recording and tells the user the size limit was reached; the stop then
                // completes through onRecordComplete.
                @Override
                public void onFileSizeLimit() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRecordingIfRunning();
                            ToastUtils.INSTANCE.showToast(getString(R.string.input_size_limit));
                        }
                    });
                }

                @Override
                public void onRecordComplete() {
                    Log.d("camera_capture", "onRecordComplete: ");

                    onRecordStopped();
                }

                @Override
                public void onRecordStart() {
                    Log.d("camera_capture", "onRecordStart: ");
                    onRecordStarted();
                }
            };
    }
    /*
     出错时按停止处理
      */
    private void onRecordError() {
        onRecordStopped();
    }
    /*
        开始 修改显示 bottom图标  录制
     */

    private void onRecordStarted() {
        // While running, the pause button shows the stop icon and the record button the end icon;
        // the timer restarts at zero and GuarderService is started.
        setButtonImage(recordPause,R.drawable.icon_stop);
        setButtonImage(cameraRecord,R.drawable.icon_end);

        resetRecordTime();
        setViewVisibility(recodeBox,View.VISIBLE);
        GuarderService.start(BaseApplication.instance);

    }
    /*
     停止 修改bottom显示图标 录制 悬浮框启动
     */

    private void onRecordStopped() {
        // Restores the idle icons and hides the timer box. videoPath stays empty until the first
        // startRecording, so a stop before any recording ends here.
        setButtonImage(recordPause,R.drawable.icon_stop);
        setButtonImage(cameraRecord,R.drawable.icon_star);
        resetRecordTime();
        setViewVisibility(recodeBox,View.GONE);
        if (TextUtils.isEmpty(videoPath)) return;
        // The file is checked a second after the stop; a path whose file does not exist at that
        // moment is silently dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                //悬浮窗播放
                File file1 = new File(videoPath);
                // With the window permission check passing the file goes to the float capture
                // service, otherwise to FileUtils.
                if (file1.exists()){
                    if (XXPermissions.isGranted(BaseApplication.instance, "android.permission.SYSTEM_ALERT_WINDOW")){
                        FloatCaptureService.startCapture(BaseApplication.mainActivity,videoPath);
                    }else {
                        FileUtils.handleVideoFile(BaseApplication.instance,file1);
                    }
                }

            }
        },1000);

    }
    /*
    录制时间恢复  00：00：00
     */
    private void resetRecordTime() {
        // Called on both start and stop, so the timer never shows a previous recording's time.
        recordTime.setText("00:00:00");
    }


    /**
     * Guards run in order: back and restart always work; every other button needs camera
     * permission and a false recording flag. After a camera disconnect, for example, a record tap
     * does nothing until onOpened clears the flag.
     */
    @OnClick({R.id.switchCameraBtn,R.id.flashBtn,R.id.mirrorVerticalBtn,R.id.cameraRecordPause,
            R.id.cameraRecord,R.id.mirrorBtn,R.id.settingBtn,R.id.cameraReStart,R.id.back_img})
    public void onButtonClick(View view){
        int id = view.getId();
        if (id == R.id.back_img){
            showExitDialog();
            return;
        }
        if (id == R.id.cameraReStart){
            restartCapture();
            return;
        }
        if (!cameraPermissionGranted){
            return;
        }
        if (recording){
            return;
        }
        // The record button both starts and stops, because startRecording first stops a running
        // recording.
        if (id == R.id.cameraRecord){
            startRecording();
        }else if(id == R.id.mirrorBtn){
            gpuCameraView.toggleMirror();
            updateMirrorButtons();
        }else if(id == R.id.mirrorVerticalBtn){
            gpuCameraView.toggleMirrorVertical();
            updateMirrorButtons();
        }else if(id == R.id.switchCameraBtn){
            switchCamera();
        }else if(id == R.id.flashBtn){
            // flashOn flips only when toggleFlash reports success, so the icon keeps matching the
            // last successful toggle.
            if (gpuCameraView.toggleFlash()){
                flashOn = !flashOn;
            }
            setButtonImage(flashBtn,flashOn?R.drawable.icon_light_open: R.drawable.icon_light_default_close);

        }else if (id == R.id.cameraRecordPause){
            toggleRecordPause();
        }else if (id == R.id.settingBtn){
            toggleSettingPanel();
        }
    }
    /*
     启动页面
     */
    public static boolean  startCameraCapture(Activity context){
        try {
            Intent intent = new Intent();
            intent.setClass(context,CameraCaptureActivity.class );
            context.startActivity(intent);
        }catch (Exception e){
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before setup touches gpuCameraView and recodeBox, and initData must
        // create awbAdapter before bindListeners uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        ButterKnife.bind(this);
        setupWindowAndPermissions();
        initData();
        bindListeners();
    }


    private void  initData(){
        // Turned on for this screen and turned off again in lockOrientation when leaving.
        BaseApplication.instance.setServiceEnabled(true);
        //目录创建
        videoDir = FileUtils.getVideoDir(BaseApplication.instance).getAbsolutePath();

        //广播过滤器
        IntentFilter cameraFilter = new IntentFilter();
        cameraFilter.addAction("event.camera.recorder");
        cameraFilter.addAction("event.receiver.recoding");
        //白平衡列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation( LinearLayoutManager.HORIZONTAL);
        awbRv.setLayoutManager(layoutManager);
        awbAdapter = new AwbAdapter(this);
        // First fill of the white-balance list; it is refilled in onGetFlashSupport and when the
        // settings panel opens with an empty list.
        awbAdapter.setData( gpuCameraView.getAwbDatas());
        awbRv.setAdapter(awbAdapter);
    }
    private void bindListeners(){
        //选择第几个白平
        awbAdapter.setOnItemClickListener((v, position) -> {
            // Taps whose view or item is missing are ignored, so a bad position changes nothing.
            if (gpuCameraView == null){ return;}
            AwbData item = awbAdapter.getItem(position);
            if (item == null) return;
            gpuCameraView.setAwbMode(item.getAwbMode());
        });
        gpuCameraView.setCameraRecordListener( createRecordListener());
        gpuCameraView.setCameraListener( createCameraListener());
        gpuCameraView.setCameraCallBackListener( createCameraCallback());
        //曝光监听
        exposureSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // The camera view maps progress against the bar's maximum and returns the exposure
                // value that the label shows.
                int exposureValue = gpuCameraView.setExposure(progress, (int) exposureSb.getMax());
                exposureTv.setText(String.valueOf(exposureValue));
            }
        });
        // Starts exposure at 50, the same value switchCamera restores.
        exposureSb.setProgress(50);
        //变倍监听
        scaleSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Only user drags change zoom, so switchCamera's setProgress(0) moves the bar
                // without calling setZoom or updating the label.
                if (fromUser){
                    float scaleValue = gpuCameraView.setZoom(progressFloat,scaleSb.getMax());

                    // A scale of 2.0 becomes "2.0X"; the fixed locale keeps the decimal point
                    // independent of the device language.
                    String zoom = String.format(Locale.CHINA, "%.1fX", scaleValue);
                    scaleTv.setText( zoom);
                }
            }
        });
    }
    /*
    窗口控制 和相机权限
     */
    private void setupWindowAndPermissions(){
        //屏幕显示不休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The preview is initialised with the display size before any permission check.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        gpuCameraView.initCamera(screenSize.x,screenSize.y, 25, 0);
        // The timer box stays hidden until onRecordStarted shows it.
        if (recodeBox.getVisibility()!= View.GONE){
            setViewVisibility(recodeBox,View.GONE);
        }

        // Without camera permission buttons stay blocked; denial closes the screen, and grant
        // relaunches it through restartCapture so a fresh instance starts with permission.
        if (!PermissionUtils.hasPermission(this,  "android.permission.CAMERA")){
            PermissionUtils.requestCameraPermission(this, new OnPermissionCallback() {
                @Override
                public void onDenied(List<String> permissions, boolean all) {
                    finish();
                }

                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    cameraPermissionGranted = true;
                    restartCapture();

                }
            });

        }else {
            cameraPermissionGranted = true;
        }
        // Audio permission is optional: denial only mutes recording, and grant needs no action.
        if (!PermissionUtils.hasPermission(this,  "android.permission.RECORD_AUDIO")){
            //申请录音权限，拒绝时静音录制
            PermissionUtils.requestPermission(this, "android.permission.RECORD_AUDIO", new OnPermissionCallback() {
                @Override
                public void onDenied(List<String> permissions, boolean all) {
                    if (gpuCameraView == null) return;
                    gpuCameraView.setMute(true);
                }

                @Override
                public void onGranted(List<String> permissions, boolean all) {

                }
            });
        }

        // The float window is hidden while this screen is open; floatWindowShown tells
        // lockOrientation to show it again on exit.
        if (FloatTouchService.isFloatShown){
            floatWindowShown = true;
            FloatTouchService.hideFloat(BaseApplication.mainActivity);
        }
    }

    private void setViewVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    private void showExitDialog(){
        // Uses an empty title and the exit, cancel and message strings for the confirmation.
        showConfirmDialog("", getString(R.string.exit_projection_record), getString(R.string.exit), getString(R.string.cancle));
    }

    private void showConfirmDialog(String title, String message, String confirmText,String cancle) {
        // No dialog is shown once the activity is finishing or destroyed.
        if (isFinishing() ||isDestroyed()){
            return;
        }
        // When nothing is recording the screen exits immediately without asking.
        if (!gpuCameraView.isRecording()){
            lockOrientation();
            return;
        }

        // The dialog cannot be dismissed by touching outside. The positive button carries the
        // cancel text and only dismisses; the negative carries the exit text and leaves, and
        // onDestroy then stops the recording.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        lockOrientation();
                    }
                }).show();




    }
    /*
      bottom 开始录制
     */
    private void startRecording(){

        // A tap while recording only stops; the next tap starts a new file.
        if (stopRecordingIfRunning()) return;

        //    录制文件存放路径 文件创建
        File videoFile = new File(videoDir, FileUtils.buildFileName("video", ".mp4"));
        // If the generated name already exists, the prefix gets a random number between 0 and 10
        // appended, such as "video7.31…", to pick a different name.
        if (videoFile.exists()){
            //有相同的文件存在 重新创建一个新的名字
            videoFile = new File(videoDir, FileUtils.buildFileName("video"+Math.random()*10, ".mp4"));

        }
        // Kept after the stop for the progress broadcasts and the delayed handoff in
        // onRecordStopped.
        videoPath = videoFile.getAbsolutePath();
        //准备录制
        gpuCameraView.startRecord(videoPath);

        // Non-members see the five-minute notice only while streamingFlag is false; setting it
        // stops the notice from repeating on later recordings.
        if (!BaseApplication.instance.streamingFlag &&!MemberChecker.isMember()){
            ToastUtils.INSTANCE.showToast(BaseApplication.instance.getString(R.string.can_record_to_five_minutes));
            BaseApplication.instance.streamingFlag = true;
        }
    }
    /*
    bottom 显示录制时间
     */
    private void showRecordTime(final int time){
        // Each tick updates the timer and sends an "event.receiver.recoding" broadcast limited to
        // this app's package. It carries the time, the path (an empty string when none is set) and
        // a "recoding" status.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String timeStr = TimeFormatter.format(time);
                recordTime.setText(timeStr);
                Intent intent = new Intent("event.receiver.recoding");
                intent.putExtra("time",time);
                intent.putExtra("path",TextUtils.isEmpty(videoPath)?"":videoPath);
                intent.putExtra("status","recoding");
                intent.setPackage(getPackageName());//发送到指定的包名
                sendBroadcast(intent);

            }
        });
    }
    /*
    bottom 暂停录制
     */
    private void toggleRecordPause(){
        // The pause button shows the continue icon while paused and the stop icon while running.
        if (gpuCameraView.isPaused()){//已经处于暂停
            gpuCameraView.resumeRecord();
            setButtonImage(recordPause,R.drawable.icon_stop);

        }else {
            gpuCameraView.pauseRecord();
            setButtonImage(recordPause,R.drawable.icon_continue);
        }

    }
    /*
    设置面板显隐，空列表时重新加载白平衡数据
     */
    private void toggleSettingPanel(){
        // Opening the panel reloads the white-balance list only when it is empty, so an existing
        // list and its state are kept.
        if (settingPop.getVisibility()==View.VISIBLE){
            setViewVisibility(settingPop,View.GONE);
        }else {
            setViewVisibility(settingPop,View.VISIBLE);
            if (awbAdapter.getItemCount()!=0) return;
            awbAdapter.setData(gpuCameraView.getAwbDatas());
        }
    }
    /*
      切换摄像头恢复默认值
     */
    private void switchCamera(){
        // Switching cameras is refused while recording. After a switch the zoom bar goes back to 0
        // and exposure to 50, and the zoom label keeps its old text because the zoom listener
        // ignores non-user changes.
        if ( gpuCameraView.isRecording()){
            ToastUtils.INSTANCE.showToast(getString(R.string.can_not_switch_cam));
            return;
        }
        gpuCameraView.switchCamera();
        scaleSb.setProgress(0);
        exposureSb.setProgress(50);
    }
    //    重新启动activity
    private void restartCapture(){
        // Starts a new instance from the main activity, suppresses the transition animation and
        // finishes this one; the new instance redoes setup and permission checks.
        CameraCaptureActivity.startCameraCapture(BaseApplication.mainActivity);
        overridePendingTransition(0,0);
        finish();

    }
    /*
    停止相机录制
     */
    private boolean stopRecordingIfRunning() {
        // Returns true only when it actually issued a stop. startRecording uses this to toggle;
        // other callers ignore the result.
        if (gpuCameraView!= null&&gpuCameraView.isRecording()){
            gpuCameraView.stopRecord();
            return  true;
        }
        return  false;
    }
    /*
    设置按钮图片
 */
    private void setButtonImage(ImageView  img,int res) {
        img.setImageResource(res);
    }
        /*
           镜像按钮的状态切换
            */
    private void updateMirrorButtons() {
        // Icons follow the camera view's actual mirror state, so they stay right even if a toggle
        // did not take effect.
        if (gpuCameraView.isMirror()){
            setButtonImage(mirrorBtn,R.drawable.icon_mirror_flip);
        }
        else {
            setButtonImage(mirrorBtn,R.drawable.icon_mirror);
        }
        if (gpuCameraView.isMirrorVertical()){
            setButtonImage(mirrorVerticalBtn,R.drawable.icon_mirror_vertical_flip);
        }else {
            setButtonImage(mirrorVerticalBtn,R.drawable.icon_mirror_vertical);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Any running recording is stopped before the camera view is released.
        if (gpuCameraView!= null ){
            stopRecordingIfRunning();
            gpuCameraView.release();
        }

        // Undoes the keep-screen-on flag set in setupWindowAndPermissions.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
//    相机状态变化时停止录制并更新状态提示
    private void updateStateTips(final boolean recording, final int visibility) {
        // The flag is set on the calling thread at once; the stop and the visibility change run on
        // the UI thread.
        this.recording = recording;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecordingIfRunning();
                setViewVisibility(stateTips, visibility);
            }
        });

    }
//退出页面
    private void lockOrientation() {

            // Closes the screen, turns off the service flag set in initData, and shows the float
            // window again if it was visible on entry.
            finish();
            //悬浮框不可用
            BaseApplication.instance.setServiceEnabled(false);

            if (floatWindowShown){
                FloatTouchService.showFloat(BaseApplication.mainActivity);
            }
    }
}
