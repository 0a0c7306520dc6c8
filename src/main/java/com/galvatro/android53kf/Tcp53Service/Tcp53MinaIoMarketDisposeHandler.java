/*
 * Takes market-channel messages posted to one Handler, parses their JSON bodies with Gson by
 * message code (PDT, VDT, EDT), fills defaults, stores them through the database helpers and then
 * tells the app. Promotions are announced by an ordered PDT broadcast, while VDT and EDT results
 * go to the one registered listener. getInstance builds the singleton on its first call, creating
 * the Handler on the calling thread's looper, and it replaces the static context on every call.
 * The Save*AndNotify helpers notify only when the database write succeeds.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galvatro.android53kf.SqlliteDB.Entities.MarketMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Response.DetailMessage;
import com.galvatro.android53kf.Tcp53Response.Tcp53EDTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53PDTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53VDTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53VDTevaluationResponse;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;

/**
 * Mina 产品管理 异步处理Handler
 */
public class Tcp53MinaIoMarketDisposeHandler implements Handler.Callback {
    private final static String TAG = "MarketDisposeHandler";
    /**
     * Shared by the singleton; each getInstance call overwrites it, so later database, config,
     * toast and broadcast calls use the most recent context passed in.
     */
    private static Context context;
    /**
     * The single listener that SendCallback and SaveEDTAndNotify report to; while it is null those
     * paths only log an error.
     */
    private CallBackTcpMarketLinstener callBackTcpMarketLinstener;
    /**
     * Created once in the constructor with this object as its callback; getHandler exposes it so
     * other code can post work into handleMessage.
     */
    private static Handler handler;
    private SqlDbMethod dbMethod;
    private static Tcp53MinaIoMarketDisposeHandler tcp53MinaIoMarketDisposeHandler;


    /**
     * The constructor reads the static context, so that field must already be set; getInstance
     * assigns it before constructing.
     */
    private Tcp53MinaIoMarketDisposeHandler() {
        handler = new Handler(this);
        dbMethod = SqlDbMethod.getInstance(context);
    }

    /**
     * Sets the context before the null check so the first construction uses it; later calls return
     * the same instance but still replace the context.
     */
    public static Tcp53MinaIoMarketDisposeHandler getInstance(Context context) {
        Tcp53MinaIoMarketDisposeHandler.context = context;
        if (tcp53MinaIoMarketDisposeHandler == null) {
            tcp53MinaIoMarketDisposeHandler = new Tcp53MinaIoMarketDisposeHandler();
        }
        return tcp53MinaIoMarketDisposeHandler;
    }

    /**
     * Dispatches on msg.what, with obj expected to be a Message whose body is JSON for the
     * response type of that code. It returns false in every case, which lets the Handler's own
     * handleMessage run after this callback.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {

        Message message = null;
        Gson gson = null;
        if (msg.obj != null) {
            message = (Message) msg.obj;
            gson = new Gson();
        }
        switch (msg.what) {


            // PDT-消息推广
            case Tcp53MinaIoDisposeHandler.Handler_PDT:
                Log.logD(TAG, "PDT-消息推广");
                // 消息数据解析
                Tcp53PDTResponse tcp53PDTResponse = gson.fromJson(message
                        .getBody(), Tcp53PDTResponse.class);
                // 消息推广
                DetailMessage[] detailMessage = tcp53PDTResponse.getDetail();
                // Each detail becomes a MarketMessage that is stored and broadcast; a detail whose
                // type is "0" is also converted to a VDT response and stored as a system message.
                for (DetailMessage detail : detailMessage) {
                    String msg_type = detail.getType();
                    // A null result skips the detail entirely, including the type "0" branch.
                    MarketMessage marketMessage = DetailMessage.castDetailMessageTomarketMessage(detail);
                    if (marketMessage != null) {
                        // Empty title or content is replaced with placeholder text, so the stored
                        // row and the notification built from it carry no empty strings.
                        if (TextUtils.isEmpty(marketMessage.getTitle())) {
                            marketMessage.setTitle("不明消息");
                        }
                        if (TextUtils.isEmpty(marketMessage.getContent())) {
                            marketMessage.setContent("不明内容");
                        }
                        // Tags the row with the current user's id, read from ConfigManger again
                        // for each detail.
                        marketMessage.setUserid(ConfigManger.getInstance(context).getString(
                                "UserId"));
                        // Stored and broadcast before the type check, so every converted detail is
                        // kept whatever its type.
                        SaveAndNotify(marketMessage);
                        // 如果该消息类型是VDT返回内容 则把内容更新入库并且更新UI
                        if ("0".equals(msg_type)) {
                            // Conversion failures are swallowed so the loop goes on with the next
                            // detail.
                            try {
                                Tcp53VDTResponse tcp53vdtResponse = DetailMessage
                                        .castDetailMessageToTcp53VDTResponse(detail);
                                if (tcp53vdtResponse != null) {
                                    //标题和文本为空 重新赋值
                                    if (TextUtils.isEmpty(tcp53vdtResponse.getTitle())) {
                                        tcp53vdtResponse.setTitle("不明消息");
                                    }
                                    if (TextUtils.isEmpty(tcp53vdtResponse.getContent())) {
                                        tcp53vdtResponse.setContent("不明内容");
                                    }
                                    //设置当前用户ID
                                    tcp53vdtResponse.setUserid(ConfigManger.getInstance(context)
                                            .getString("UserId"));
                                    //是否已读信息
                                    tcp53vdtResponse.setIsread(1);
                                    //评论标记为已发送
                                    if (tcp53vdtResponse.getComment() != null) {
                                        for (Tcp53VDTevaluationResponse eva : tcp53vdtResponse.getComment()) {
                                            eva.setIssend(1);
                                        }
                                    }

                                    // Reported under the VDT code, so listeners handle it exactly
                                    // like a message from the VDT case below.
                                    SaveVDTAndNotify(Tcp53MinaIoDisposeHandler.Handler_VDT, tcp53vdtResponse);
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                }
                break;
            // 获取系统消息
            case Tcp53MinaIoDisposeHandler.Handler_VDT:
                Log.logD(TAG, "VDT-获取系统消息");
                // A parse failure is logged; nothing is stored and the listener is not called.
                try {
                    // Gets the same defaults as the PDT type "0" branch: placeholder title and
                    // content, the current user id, read flag 1 and every comment marked as sent.
                    Tcp53VDTResponse tcp53vdtResponse = gson.fromJson(message
                            .getBody(), Tcp53VDTResponse.class);
                    if (tcp53vdtResponse != null) {
                        //标题和文本为空 重新赋值
                        if (TextUtils.isEmpty(tcp53vdtResponse.getTitle())) {
                            tcp53vdtResponse.setTitle("不明消息");
                        }
                        if (TextUtils.isEmpty(tcp53vdtResponse.getContent())) {
                            tcp53vdtResponse.setContent("不明内容");
                        }
                        //设置当前用户ID
                        tcp53vdtResponse.setUserid(ConfigManger.getInstance(context).getString("UserId"));
                        //是否已读信息
                        tcp53vdtResponse.setIsread(1);
                        //评论标记为已发送
                        Tcp53VDTevaluationResponse[] comment = tcp53vdtResponse.getComment();
                        if (comment != null) {
                            for (Tcp53VDTevaluationResponse response : comment) {
                                response.setIssend(1);
                            }
                        }
                        // The listener hears about the message only after the insert succeeds.
                        SaveVDTAndNotify(Tcp53MinaIoDisposeHandler.Handler_VDT, tcp53vdtResponse);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "VDT " + e.toString());
                }
                break;

            // EDT-评论发表结果通知
            case Tcp53MinaIoDisposeHandler.Handler_EDT:
                Tcp53EDTResponse tcp53edtResponse = gson.fromJson(message
                        .getBody(), Tcp53EDTResponse.class);
                // Handler_EDT is passed through so the listener can tell a comment-result event
                // from a VDT one.
                SaveEDTAndNotify(Tcp53MinaIoDisposeHandler.Handler_EDT, tcp53edtResponse);
                break;

        }
        return false;
    }

    /**
     * Handles the server's reply to a posted comment. Status "7001" shows the server's info text
     * and updates the local ProductEvaluation row matched by markid with the server's evaluation
     * id and issend '1'; the listener is told only if that update returns true. Any other status
     * shows a failure toast, and exceptions raised anywhere in here are swallowed.
     */
    private void SaveEDTAndNotify(int Handler_CMD, Tcp53EDTResponse tcp53edtResponse) {
        try {
            if ("7001".equals(tcp53edtResponse.getStatus_code())) {
                Filestool.ShowToast(context,tcp53edtResponse.getDetails().getInfo());
                // Bind order matters: the first ? receives the evaluation id, and the second
                // receives the markid used to find the row.
                if (dbMethod.execSQL("update ProductEvaluation set id=?, " +
                                "issend = '1' where markid=?"
                        , new String[]{tcp53edtResponse.getDetails().getEvaluationid(),tcp53edtResponse.getDetails().getMarkid()})) {
                    if (callBackTcpMarketLinstener != null) {
                        callBackTcpMarketLinstener.CallBackMarket(Handler_CMD, tcp53edtResponse);
                    } else {
                        android.util.Log.e(TAG, "Handler_EDT 没有设置监听");
                    }
                } else {
                    Log.logD(TAG, "EDT 修改失败 markid:" + tcp53edtResponse.getDetails().getMarkid());
                }
            }else{
                Filestool.ShowToast(context, "发表评论失败");
            }
        } catch (Exception e) {
        }

    }

    /**
     * Inserts through SqlDbMessage and calls the listener only when insert returns true; a failed
     * insert passes silently.
     */
    private void SaveVDTAndNotify(int Handler_CMD, Tcp53VDTResponse tcp53vdtResponse) {
        if (SqlDbMessage.getInstance(context).insert(tcp53vdtResponse)) {
            SendCallback(Handler_CMD, tcp53vdtResponse);
        }
    }

    /**
     * Broadcasts only after a successful insert; the string id of the MarketMessage is parsed as a
     * decimal int for the notification, so "42" becomes 42.
     */
    private void SaveAndNotify(MarketMessage marketMessage) {
        if (SqlDbMessage.getInstance(context).insert(marketMessage)) {
            // 新消息提示
                SendBroadcastPDT(Integer.valueOf(marketMessage.getId()), marketMessage.getTitle(), marketMessage.getContent());
        }
    }

    /**
     * Restricting the intent to this app's package keeps the broadcast inside the app, where
     * TcpReceiver's PDT branch turns it into a notification.
     */
    private void SendBroadcastPDT(int dtid, String title, String ctx) {//宣传消息|广播类型定义
        Intent intent = new Intent();
        intent.setAction("53kf.action.PDT");//广播名字
        intent.setPackage(context.getPackageName());
        intent.putExtra("Notify_title", title);
        intent.putExtra("Notify_content", ctx);
        intent.putExtra("Notify_id", dtid);
        // Ordered delivery is what lets a receiver call abortBroadcast; the null permission means
        // receivers need no permission.
        context.sendOrderedBroadcast(intent, null);
    }


    /**
     * Posting here is the way into handleMessage; messages run on the looper of the thread that
     * first called getInstance.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * 发送回调事件
     *
     * @param Handler_CMD
     * @param object
     */
    public void SendCallback(int Handler_CMD, Object object) {
        // With no listener registered, the event is dropped after an error log.
        if (callBackTcpMarketLinstener != null) {
            callBackTcpMarketLinstener.CallBackMarket(Handler_CMD, object);
        } else {
            android.util.Log.e(TAG, "SendCallback 没有设置产品监听事件");
        }
    }


    public CallBackTcpMarketLinstener getCallBackTcpMarketLinstener() {
        return callBackTcpMarketLinstener;
    }

    /**
     * Replaces any previous listener; passing null turns the callbacks off.
     */
    public void setCallBackTcpMarketLinstener(
            CallBackTcpMarketLinstener callBackTcpMarketLinstener) {
        this.callBackTcpMarketLinstener = callBackTcpMarketLinstener;
    }

    /**
     * Receives the handler code and the response object; from this class's own paths that is
     * Handler_VDT with a Tcp53VDTResponse or Handler_EDT with a Tcp53EDTResponse.
     */
    public interface CallBackTcpMarketLinstener {
        void CallBackMarket(int Handler_CMD, Object object);
    }

}
