package com.example.ev_capture.live;

import com.example.ev_capture.SettingLiveActivity;

/**
 * The landscape live screen, opened by BaseApplication.
 * The live feature is not in these sources: the same plain page.
 */
public class LandscapeActivity extends SettingLiveActivity {
}
