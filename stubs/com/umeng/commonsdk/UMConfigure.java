// Stand-in for the Umeng analytics SDK: the analytics service is not part of this app.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/** Analytics set-up; nothing is sent, the call is only logged. */
public class UMConfigure {

    public static void preInit(Context context, String appKey, String channel) {
        Log.d("UMConfigure", "preInit: analytics not part of this app, key=" + appKey + " channel=" + channel);
    }
}
