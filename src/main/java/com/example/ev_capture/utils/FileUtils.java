package com.example.ev_capture.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import cn.ieway.evcapture.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: where recordings go, how they are named, and what happens to a finished one.
 */
public class FileUtils {

    /** Deletes the file at path; true when it existed and is gone. */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** The app's movies folder, made if missing. */
    public static File getVideoDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = new File(context.getFilesDir(), "Movies");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** prefix_yyyyMMdd_HHmmss + ext. */
    public static String buildFileName(String prefix, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + "_" + time + ext;
    }

    /** Makes the video known to the media store and says where it was saved. */
    public static void handleVideoFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{"video/mp4"}, null);
        ToastUtils.INSTANCE.show(context.getString(R.string.video_saved_to, file.getAbsolutePath()));
    }
}
