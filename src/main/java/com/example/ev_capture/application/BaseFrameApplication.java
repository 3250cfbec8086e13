/*
 * Application base that runs two init hooks: onInitData synchronously inside onCreate, and
 * onInitDataThread posted to a main-thread handler so it runs after onCreate returns, still on the
 * main thread. Subclasses override both and call super to keep the logging.
 */
package com.example.ev_capture.application;

import android.os.Handler;

import com.example.ev_capture.utils.LogUtils;

import io.flutter.app.FlutterApplication;

public abstract class BaseFrameApplication extends FlutterApplication {

    private final Handler mainHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.log("BaseFrameApplication onCreate");
        onInitData();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseFrameApplication.this.onInitDataThread();
            }
        });
    }

    protected void onInitData() {
        LogUtils.log("BaseFrameApplication onInitData");
    }

    protected void onInitDataThread() {
        LogUtils.log("BaseFrameApplication onInitDataThread");
    }
}
