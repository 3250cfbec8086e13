// Stand-in for the remote-link (live) client: its sign-in service is not part of this app.
package com.remote.link.client;

import android.util.Log;

/** Sign-in stand-in: never logged in; connect and disconnect set the connection flag. */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private volatile boolean connected;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** Sign-in is not part of this app, so no one is ever logged in. */
    public boolean isLoggedIn() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
        Log.d("ConnectionManager", "connect");
    }

    public void disconnect() {
        connected = false;
        Log.d("ConnectionManager", "disconnect");
    }
}
