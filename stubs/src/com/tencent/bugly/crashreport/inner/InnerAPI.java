package com.tencent.bugly.crashreport.inner;

import android.content.Context;

/**
 * Plain stand-in for Bugly's InnerAPI: the application context that Bugly.init keeps.
 */
public class InnerAPI {
    public static Context context;
}
