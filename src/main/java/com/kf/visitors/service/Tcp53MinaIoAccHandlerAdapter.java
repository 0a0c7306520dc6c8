/*
 * Receives decoded packages from an Apache MINA session and turns each into work for the app.
 * messageReceived treats each incoming object as a list of AccMessage and acts only when the
 * webvistorcheck_permission setting is admin or 1. For each package it reads the cmd through
 * Tcp53AccAnswerHelper and uses MessagePacketCache to drop packages already seen in an earlier
 * frame. It posts the remaining packages to the registered Tcp53AccMinaIoDisposeHandler and writes
 * an answer back on the same session. The adapter is a singleton, and its context and handler are
 * whatever the last getInstance and setHandler calls supplied.
 */
package com.kf.visitors.service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.utils.CacheEntity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.MessagePacketCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * <p/>
 * 描述      4        tcp相关处理       ↓
 */
public class Tcp53MinaIoAccHandlerAdapter extends IoHandlerAdapter {

    private static final String TAG = "Tcp53MinaIoAccHandlerAdapter";
    private static Tcp53MinaIoAccHandlerAdapter tcp53MinaIoAccHandlerAdapter;
    private Context context;
    //回调接口
    private Tcp53AccMinaIoDisposeHandler handler;

    public static Tcp53MinaIoAccHandlerAdapter getInstance(Context context) {
        if (tcp53MinaIoAccHandlerAdapter == null) {
            tcp53MinaIoAccHandlerAdapter = new Tcp53MinaIoAccHandlerAdapter();
        }
        // The context is overwritten on every call, and the answer helper gets the same context,
        // which it needs before it can build answers.
        tcp53MinaIoAccHandlerAdapter.context = context;
        //帧发送和接收 处理类
        Tcp53AccAnswerHelper.getInstance().setContext(context);

        return tcp53MinaIoAccHandlerAdapter;
    }

    public Tcp53AccMinaIoDisposeHandler getHandler() {
        return handler;
    }

    public void setHandler(Tcp53AccMinaIoDisposeHandler handler) {
        this.handler = handler;
    }

    private String webVistorCheckPermission;

    /**
     * Handle an exception that was thrown by MINA.
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        super.exceptionCaught(session, cause);
    }

    /**
     * 处理收到的消息 Handle a message that was received.
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        //判断网页访客查看权限
        webVistorCheckPermission = ConfigManger.getInstance(context).getString("webvistorcheck_permission");
        Log.i("----WZFKCLK",webVistorCheckPermission);
        // 将接收到的消息强制转化为Bean类对象
        List < AccMessage > messagelist = (List < AccMessage > ) message;
        // Without admin or 1 the whole frame is dropped: nothing is dispatched and no answer is
        // written.
        if (webVistorCheckPermission.equals("admin") || webVistorCheckPermission.equals("1")){
            // The rows of one Protocol-2 frame share its PackageId; only other frames are duplicates.
            Set<String> frameIds = new HashSet<String>();
            for (AccMessage msg: messagelist) {
                // A handler must already be registered; building a Tcp53AccMinaIoDisposeHandler
                // registers one.
                Message msgTcp = handler.getHandler().obtainMessage();
                msgTcp.obj = msg;
                String cmd = Tcp53AccAnswerHelper.getInstance().parseTcpAccMessage(msg);
                Log.i("----ACCCMD",String.valueOf(cmd));
                // A null cmd (an acknowledgement or an unreadable body) skips only this package.
                if (cmd == null){
                    continue;
                }

                String packageId = msg.getHeaders("PackageId");
                CacheEntity cacheEntity;
                // Duplicate filter keyed by PackageId. A package already cached is skipped with its
                // answer.
                if (packageId != null && !"".equals(packageId)) {
                    cacheEntity = MessagePacketCache.getCacheInfo(packageId);

                    //消息缓存
                    if (cacheEntity == null) {
                        cacheEntity = new CacheEntity(packageId, msg, 15000L, false);
                        MessagePacketCache.putCache(packageId, cacheEntity);
                    }
                    //判断缓存集合中是否存在该消息，存在则不做处理
                    else if (!frameIds.contains(packageId) && cacheEntity.getKey().equals(msg.getHeaders().get("PackageId"))) {
                        continue;
                    } else {
                        cacheEntity = new CacheEntity(packageId, msg, 15000L, false);
                        MessagePacketCache.putCache(packageId, cacheEntity);
                    }
                    frameIds.add(packageId);
                }

                if (cmd.equals("LGI")) {
                    Logger.d( "53KFACILGI");
                    //消息发送
                    msgTcp.what = Tcp53AccMinaIoDisposeHandler.Handler_LGI;
                } else if (cmd.equals("ACC")) {
                    Logger.d("53KFACC");
                    msgTcp.what = Tcp53AccMinaIoDisposeHandler.Handler_ACC;
                } else if (cmd.equals("ACL")) {
                    Logger.d("53KFACL");
                    msgTcp.what = Tcp53AccMinaIoDisposeHandler.Handler_ACL;

                } else if (cmd.equals("LEV")) {
                    Logger.d("53KFACLEV");
                    msgTcp.what = Tcp53AccMinaIoDisposeHandler.Handler_LEV;
                }else if (cmd.equals("QUIT")) {
                    Logger.d("53KFACQUIT");
                    // QUIT stops ConnVistorsService but leaves what at 0, as any unlisted cmd
                    // does, so the message posted below matches no case in handleMessage.
                    Filestool.TryStopService(context,ConnVistorsService.class.getName());
                }

                Logger.d("53KFAC");
                // Posting hands the package to the handler's Looper thread, while the MINA thread
                // goes straight on to write the answer.
                handler.getHandler().sendMessage(msgTcp);
                //发送应答
                Tcp53AccAnswerHelper.getInstance().parseTcpMessageAndAnswer(session, msg);

            }
        }



    }

    /**
     * Invoked when a message is sent by MINA.
     */
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
    }

    /**
     * 当连接关闭时被调用。Invoked when a connection is closed.
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
        // Every closed session marks the service as having no network.
        ConnVistorsService.mHasNetWork = false;
    }

    /**
     * 当一个新的会话创建的时候被调用 Invoked when a session is created.
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);
    }

    /**
     * 当连接进入空闲状态的时候被调用 Invoked when a connection becomes idle.
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        super.sessionIdle(session, status);
    }

    /**
     * 当与客户端建立连接的时候被调用 Invoked when a connection is opened.
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);

    }

}
