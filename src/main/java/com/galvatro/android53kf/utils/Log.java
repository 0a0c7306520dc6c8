package com.galvatro.android53kf.utils;

/**
 * The app's debug log: lines go to android.util.Log only while mlog is on.
 */
public class Log {

    /** The on/off switch; the services turn it off and on. */
    public static boolean mlog = true;

    public static void logD(String tag, String msg) {
        if (mlog)
            android.util.Log.d(tag, "" + msg);
    }

    public static void v(String tag, String msg) {
        if (mlog)
            android.util.Log.v(tag, "" + msg);
    }
}
