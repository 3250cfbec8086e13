/*
 * Base for app screens that fixes orientation before each activity is created: devices
 * DeviceUtils.isTablet reports as tablets get sensor landscape, the rest sensor portrait, either
 * still flipping 180 degrees with the sensor. Both onCreate overloads call it before super so the
 * window starts in the chosen orientation.
 */
package com.example.ev_capture.application;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ev_capture.utils.DeviceUtils;

public class BaseActivity extends AppCompatActivity {

    private void lockOrientation() {
           final boolean isTablet= DeviceUtils.isTablet(this);
           if(isTablet){
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
           }
           else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
           }
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         lockOrientation();
         super.onCreate(savedInstanceState);
     }

     @Override
     public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
         lockOrientation();
         super.onCreate(savedInstanceState, persistentState);
     }
}
