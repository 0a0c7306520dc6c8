package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Plain stand-in for the MiPush push-service SDK, which no registry serves. It keeps the alias the
 * app sets so a caller can see it, and talks to no push service.
 */
public class MiPushClient {
    private static String alias;

    public static void setAlias(Context context, String newAlias, String category) {
        alias = newAlias;
    }

    public static void unsetAlias(Context context, String oldAlias, String category) {
        if (oldAlias != null && oldAlias.equals(alias)) {
            alias = null;
        }
    }

    public static void unregisterPush(Context context) {
        alias = null;
    }
}
