package com.marswin89.marsdaemon;

import android.content.Context;

/**
 * Plain stand-in for the marsdaemon keep-alive library, which no registry serves: only the
 * listener type that the app declares. No daemon process is started.
 */
public class DaemonConfigurations {
    public interface DaemonListener {
        void onPersistentStart(Context context);

        void onDaemonAssistantStart(Context context);

        void onWatchDaemonDaed();
    }
}
