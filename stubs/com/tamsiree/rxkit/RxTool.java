// Stand-in for the RxTool utility library's init class: the library is outside code not part of this app.
package com.tamsiree.rxkit;

import android.content.Context;

/** Keeps the application context for the utility library. */
public class RxTool {

    private static Context context;

    /** Keeps the application context of the given context. */
    public static void init(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }
}
