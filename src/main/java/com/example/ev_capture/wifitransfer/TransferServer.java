package com.example.ev_capture.wifitransfer;

import android.util.Log;

import java.io.IOException;

/**
 * Runs the one WebServer of the Wi-Fi transfer screen.
 */
public class TransferServer {
    private static final String TAG = "TransferServer";
    /** True while a file is being sent. */
    public static boolean isRunning = false;
    private static WebServer server;

    /** Starts the server on all interfaces on WebServer.getPort(), unless one runs. */
    public static synchronized void start() {
        if (server != null && server.isAlive()) return;
        WebServer webServer = new WebServer();
        try {
            webServer.start();
            server = webServer;
            Log.d(TAG, "started on port " + WebServer.getPort());
        } catch (IOException e) {
            Log.d(TAG, "start failed: " + e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        isRunning = false;
    }
}
