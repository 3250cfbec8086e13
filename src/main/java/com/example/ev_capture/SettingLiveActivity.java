package com.example.ev_capture;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseActivity;

/**
 * The live-settings screen, opened by BaseApplication.
 * The live feature is not in these sources: a plain page.
 */
public class SettingLiveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.plain_page);
        setContentView(text);
    }
}
