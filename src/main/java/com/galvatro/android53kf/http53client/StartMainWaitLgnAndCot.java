/*
 * Listens for the 53kf.action.LGNAndCOT broadcast and, on the first delivery after registration,
 * opens Main53kf as a fresh task and unregisters itself. getInstance must be called first, since
 * it stores the Context that the register and unregister methods use. The one receiver instance
 * and its isRegistered flag are shared by every caller.
 */
package com.galvatro.android53kf.http53client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galvatro.android53kf.activity.main.Main53kf;

/**
 * 收到LGN/COT广播时启动主界面
 */
public class StartMainWaitLgnAndCot extends BroadcastReceiver {

    private final static String TAG = StartMainWaitLgnAndCot.class.getSimpleName();
    private static StartMainWaitLgnAndCot startMainWaitLgnAndCot;
    private static Context context ;
    private boolean isRegistered = false;
    private StartMainWaitLgnAndCot() {}

    public static StartMainWaitLgnAndCot getInstance(Context context){
        // The stored context is replaced on every call, so registering and unregistering use
        // whichever context came last.
        StartMainWaitLgnAndCot.context = context;
        if (startMainWaitLgnAndCot == null){
            startMainWaitLgnAndCot = new StartMainWaitLgnAndCot();
        }
        return startMainWaitLgnAndCot;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if("53kf.action.LGNAndCOT".equals(intent.getAction())){

            Log.v(TAG, "COT广播");

            Intent intentStartMain53kfActivity = new Intent(context, Main53kf.class);
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // with it removes the task's existing activities so Main53kf becomes its root.
            intentStartMain53kfActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStartMain53kfActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentStartMain53kfActivity);

            // Unregistering here makes the receiver one-shot; the flag is cleared first so a later
            // UnRegisteredLGNAndCOTBroadcast call does nothing.
            if (isRegistered){
                isRegistered = false;
                context.unregisterReceiver(startMainWaitLgnAndCot);
            }
            // On an ordered broadcast this keeps lower-priority receivers from getting it.
            abortBroadcast();
        }
    }

    /**
     *  注册LGNAndCOT广播
     */
    public void RegisteredLGNAndCOTBroadcast(){
        isRegistered = true;
        com.galvatro.android53kf.utils.Log.logD(TAG, "RegisteredLGNAndCOTBroadcast");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("53kf.action.LGNAndCOT");
        context.registerReceiver(startMainWaitLgnAndCot, intentFilter);
    }

    /**
     *  取消注册LGNAndCOT广播
     */
    public void UnRegisteredLGNAndCOTBroadcast(){
        // The guard avoids the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        if (isRegistered){
            isRegistered = false;
            context.unregisterReceiver(startMainWaitLgnAndCot);
        }
    }
}
