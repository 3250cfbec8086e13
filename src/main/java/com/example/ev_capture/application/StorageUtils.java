package com.example.ev_capture.application;

import com.example.ev_capture.utils.FileUtils;

/**
 * The folder the app keeps its recordings in.
 */
public class StorageUtils {

    public static String getStorageDir() {
        return FileUtils.getVideoDir(BaseApplication.instance).getAbsolutePath();
    }
}
