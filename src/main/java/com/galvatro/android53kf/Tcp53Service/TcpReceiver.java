/*
 * Handles the app's ordered broadcasts and download completions. For a chat message (SQST) it
 * refreshes the talk list and unread count, then, unless notifications are muted, posts a
 * notification that opens Main53kf and aborts the broadcast. For a promotion (PDT, sent by the
 * market handler) it always notifies and aborts, and a stop request is forwarded to
 * Tcp53ConnectService's Handler. A finished download is looked up in DownloadManager, announced
 * with an install notification and recorded in config, and its local URI is passed to the service
 * Handler.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galvatro.android53kf.activity.fragment.fragmentMain_talk;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.utils.Notification53Manager;

public class TcpReceiver extends BroadcastReceiver {
    private static final String TAG = "TcpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("53kf.action.SQST".equals(intent.getAction())) {
            // A message for a chat that isn't open: the talk list and the unread badge follow.
            if (fragmentMain_talk.getHandler() != null) {
                fragmentMain_talk.getHandler().sendEmptyMessage(fragmentMain_talk.Tab_Talk);
            }
            if (Main53kf.getMain53Activity() != null) {
                Main53kf.getMain53Activity().UiUpdataNumTotal();
            }
            // When open_talk_notify is true the broadcast is not aborted, so receivers of lower
            // priority still get it.
            boolean isNoNotify = ConfigManger.getInstance(context).getBool("open_talk_notify");//屏蔽消息通知,true为不通知
            if (!isNoNotify) {
                // The incoming intent is reused as the notification's target, so it keeps its
                // extras while it is redirected to Main53kf with CLEAR_TOP.
                intent.setClass(context, Main53kf.class);
                intent.setAction("53kf.action.SQST");
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                String nickname = intent.getStringExtra("nickname");
                String msg = intent.getStringExtra("msg");
                int userid = intent.getIntExtra("userid", 0);
                // Any earlier notification with this fixed id is cleared before a new one is
                // posted.
                Notification53Manager.getInstance(context).cancel(10086);
                // isSystemNotiFy decides which setting can mute the message: notion_talk_create
                // for system messages and notion_message for the rest, with true blocking that
                // kind.
                if (intent.getBooleanExtra("isSystemNotiFy", false) && !ConfigManger.getInstance(context).getBool(("notion_talk_create"))) {
                    Notification53Manager.getInstance(context).sendNotification(intent,msg,nickname,msg,userid,"talk");
                } else if (!intent.getBooleanExtra("isSystemNotiFy", false) && !ConfigManger.getInstance(context).getBool("notion_message")) {//true为不允许通知
                    Notification53Manager.getInstance(context).sendNotification(intent,msg,nickname,msg,userid,"talk");
                }
                // Aborted even when neither setting allowed a notification, so no later receiver
                // sees the broadcast.
                abortBroadcast();

            }

        } else if ("53kf.action.PDT".equals(intent.getAction())) {//宣传消息|广播类型定义

            // The extras set by SendBroadcastPDT supply the title, the content and the id; the id
            // defaults to 0 when it is missing.
            intent.setClass(context, Main53kf.class);
            intent.setAction("53kf.action.PDT");
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            String title = intent.getStringExtra("Notify_title");
            String content = intent.getStringExtra("Notify_content");
            int id = intent.getIntExtra("Notify_id", 0);
            Notification53Manager.getInstance(context).cancel(10086);
            Notification53Manager.getInstance(context).sendNotification(intent, content, title, content, id, "talk");
            abortBroadcast();
        } else if ("53kf.action.StopService".equals(intent.getAction())) {
            // Without a service Handler the stop request is dropped, but the broadcast is still
            // aborted.
            if (Tcp53ConnectService.getHandler() != null) {
                Tcp53ConnectService.getHandler().sendEmptyMessage(Tcp53ConnectService.Service_handler_Stop_service);
            }
            abortBroadcast();
            Log.logD(TAG, "截断广播   Action_StopService");
        }

        // 监听下载完成
        else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // The id is -1 when the extra is absent.
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.v(TAG, " download complete! id : " + downId);
            // The result is null when the lookup finds no row or fails, and that null is still
            // sent to the service.
            String url = downAppOver(context, downId);
            if (Tcp53ConnectService.getHandler() != null) {
                android.os.Message message = Tcp53ConnectService.getHandler().obtainMessage();
                message.what = Tcp53ConnectService.Service_handler_down_app_over;
                message.obj = url;
                Tcp53ConnectService.getHandler().sendMessage(message);
            }
        }
    }

    /**
     * Looks up one download by id. When a row is found it builds an ACTION_VIEW intent typed as an
     * APK, posts an install notification, stores the id under AppDownId and returns the local URI.
     * No row, or any exception, returns null, and the cursor is closed in finally whenever it was
     * opened.
     */
    private String downAppOver(Context context, long downId) {
        Cursor myDownload = null;
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        try {
            myDownloadQuery.setFilterById(downId);
            DownloadManager myDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            myDownload = myDownloadManager.query(myDownloadQuery);
            if (myDownload.moveToFirst()) {
                int fileNameIdx =
                        myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                int fileUriIdx =
                        myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String fileName = myDownload.getString(fileNameIdx);
                String fileUri = myDownload.getString(fileUriIdx);
                Log.v(TAG, fileName + " : " + fileUri);
                Uri uri = Uri.parse(fileUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                Notification53Manager.getInstance(context).sendNotification(intent, "下载完成,点击安装", "53客服", "下载完成，点击安装", 0, "talk");
                ConfigManger.getInstance(context).setLong("AppDownId", downId);
                return fileUri;
            } else {
                Log.v(TAG, "查询失败");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "" + e.toString());
        } finally {
            if (myDownload != null) {
                myDownload.close();
            }
        }
        return null;
    }
}
