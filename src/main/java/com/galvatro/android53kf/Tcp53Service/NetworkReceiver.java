/*
 * Turns a network broadcast into a message for each of two services: when Filestool reports a
 * network type above 0, both handlers get their restart code; otherwise both get their stop code.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kf.visitors.service.ConnVistorsService;
import com.galvatro.android53kf.utils.Filestool;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 有网络时通知连接，无网络时通知断开
        if (Filestool.getNetWorkType(context) > 0) {
            // Each static handler is checked for null on its own, so one service lacking a handler
            // does not stop the other from being told.
            if (Tcp53ConnectService.getHandler() != null) {
                Tcp53ConnectService.getHandler().sendEmptyMessage(Tcp53ConnectService.Service_handler_reStart_service);
            }
            if (ConnVistorsService.getHandler() != null) {
                ConnVistorsService.getHandler().sendEmptyMessage(ConnVistorsService.Service_handler_reStart_service);
            }
        } else {
            if (Tcp53ConnectService.getHandler() != null) {
                Tcp53ConnectService.getHandler().sendEmptyMessage(Tcp53ConnectService.Service_handler_stop_head);
            }
            if (ConnVistorsService.getHandler() != null) {
                ConnVistorsService.getHandler().sendEmptyMessage(ConnVistorsService.Service_handler_stop_head);
            }
        }
    }
}
