package com.tencent.bugly;

import android.content.Context;

import com.tencent.bugly.crashreport.inner.InnerAPI;

/**
 * Plain stand-in for the Bugly crash-report and upgrade cloud service. It reports nothing and
 * checks for no upgrade; init only keeps the application context, which the app reads back
 * through InnerAPI.context.
 */
public class Bugly {
    public static void init(Context context, String appId, boolean debug) {
        InnerAPI.context = context.getApplicationContext();
    }
}
