/*
 * Accepts broadcasts but takes no action: its onReceive body is empty, whatever the intent.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
