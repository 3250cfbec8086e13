/*
 * Decides at startup whether to show the clause screen or go to MainActivity after a 2000 ms
 * splash. Stored consent skips the clause. Otherwise ShowClauseActivity is launched, and only
 * result 1 continues; any other code finishes the activity and ends the process. Both continuing
 * paths set the orientation and post the same delayed runnable, which onDestroy removes.
 */
package com.example.ev_capture.welcome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import com.example.ev_capture.MainActivity;
import com.example.ev_capture.application.AppPreferences;
import com.example.ev_capture.utils.DeviceUtils;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Ignores its input and returns the result code as an Integer for the callback below.
     */
    private class ShowClauseContract extends ActivityResultContract {

        @Override
        public Intent createIntent(Context context, Object o) {
            return new Intent(WelcomeActivity.this, ShowClauseActivity.class);
        }

        @Override
        public Object parseResult(int resultCode, Intent intent) {
            return Integer.valueOf(resultCode);
        }
    }
    private int splashDelay = 2000;
    Runnable goMainRunnable = new Runnable() {
        @Override
        public void run() {
            goToMain();
        }
    };
    /**
     * Created along with the activity on the main thread, so the delayed runnable runs on that
     * thread.
     */
    Handler handler = new Handler();

    private void checkStatementAndStart(){
        if (AppPreferences.getBoolean(this, "statement")) {
            setScreenOrientation();
            handler.postDelayed(goMainRunnable, splashDelay);
        }
        else {
            clauseLauncher.launch(true);
        }
    }

    private void goToMain(){
        // Skips the jump if the activity is already closing, for example after a back press during
        // the splash delay.
        if(!isFinishing()&&!isDestroyed()){
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }

    }
    private void setScreenOrientation() {

        boolean isTablet = DeviceUtils.isTablet(this);
        // Tablets lock to sensor landscape and other devices to sensor portrait.
        setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    /**
     * Registered in a field initializer because registration has to happen before the activity
     * starts. Result 1 means agreed; 0 from the exit link or 2 after a policy link counts as a
     * refusal.
     */
    ActivityResultLauncher clauseLauncher =  registerForActivityResult(new ShowClauseContract(), new ActivityResultCallback<Integer>() {
        @Override
        public void onActivityResult(Integer result) {
            int rsp =  result.intValue();
            if (rsp == 1){
                setScreenOrientation();
                handler.postDelayed(goMainRunnable, splashDelay);
            }
            else {
                finish();
                System.exit(0);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start while the app's task already holds other activities finishes this copy,
        // so the startup flow is not run again.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        checkStatementAndStart();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(goMainRunnable);
        }
        super.onDestroy();
    }
}
