/*
 * Android service that keeps one MINA TCP connection to the visitor server. onStartCommand checks
 * permissions and network, then a background thread builds the connector with the Acc codec and
 * connects to the first configured IP. On success that thread posts a login message, starts the
 * heartbeat and replays queued messages through the handler. Outgoing traffic passes through
 * handleMessage, sendMessage and executeTcp. Messages that cannot be sent go into the static
 * messageList and may start the service again. The static handler, connector and connectFuture are
 * reached by other classes through getters. Timers send heartbeats and restart the service when
 * the session is gone, and onDestroy tears everything down and, unless a stop was requested,
 * schedules a restart.
 */
package com.kf.visitors.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

public class ConnVistorsService extends Service implements Handler.Callback {

    /**
     * Set in onCreate. Until the service exists it is null, so MessageManager.sendMessageToVistors
     * queues its messages in messageList and starts the service.
     */
    private static Handler handler;
    /**
     * Built once by the connect thread and reused by later connect attempts until onDestroy
     * disposes of it and sets it to null.
     */
    private static SocketConnector connector;
    private CrashApplication crashApplication;
    /**
     * Latest connect attempt; the heartbeat, the restart timers and executeTcp all reach the
     * session through it.
     */
    private static ConnectFuture connectFuture=null;
    /**
     * Set only by the connect thread after a successful connect; a failed connect or onDestroy
     * clears it.
     */
    private boolean bConnect;
    private static final String TAG = "ConnVistorsService";
    /**
     * Message codes handled by handleMessage on the handler's thread.
     */
    public static final int Service_handler_reStart_service = 101015;
    public static final int Service_handler_send_Message = 101010;
    public static final int Service_handler_stop_head =101016;
    public static final int Service_handler_Stop_service = 101011;
    public static final int Service_handler_start_head = 101012;
    /**
     * Static, so it keeps its messages across service restarts; the next successful connect posts
     * every queued message and then empties it.
     */
    public static List<AccMessage> messageList = new ArrayList<AccMessage>();
    private Timer timer_heart = null;
    private Timer timer_startService = null;
    private Timer restart_service = null;
    private static AccMessage heartMessage;
    private ConfigManger configManger;
    private NetWorkBroadcast netWorkBroadcast;
    private AlarmReceiver alarmReceiver;
    private AlarmManager am;
    private PendingIntent sender;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by initSocket from the current network state and cleared in onDestroy; sendMessage
     * writes only when this and bConnect are both true.
     */
    public static boolean mHasNetWork=false;
    /**
     * Runs on its own thread because awaitUninterruptibly blocks until the connect finishes or
     * fails.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (connector!=null){
                    System.out.println("connector is dispose");
                }
                // The codec filter and handler are added only when a new connector is built, so a
                // reused connector is not set up twice.
                if (connector == null) {
                    connector = new NioSocketConnector();

                    ProtocolCodecFilter codecfilter = new ProtocolCodecFilter(
                            new MyAccServerProtocolCodecFactory());
                    connector.getFilterChain().addLast("codec", codecfilter);
                    Tcp53MinaIoAccHandlerAdapter minaAccIoHandlerAdapter = Tcp53MinaIoAccHandlerAdapter.getInstance(getApplicationContext());
                    connector.setHandler(minaAccIoHandlerAdapter
                            );
                }
                String accAddressIp = configManger
                        .getString("TCP_Ips");
                // TCP_Ips is comma-separated and only its first entry is used: "a,b" connects to
                // a.
                String[] accIps = accAddressIp.split(",");

                int port = configManger
                        .getInt("TCP_Acc_Port");
                SocketAddress address = new InetSocketAddress(accIps[0], port);
                connector.getSessionConfig().setKeepAlive(true);
                connectFuture = connector.connect(address);
                connectFuture.awaitUninterruptibly();
                Logger.d("DaemonService Vistors 连接创建完成");
                if(connectFuture.isConnected()){
                    bConnect = true;
                    // The login, the heartbeat start and the replayed messages are posted in that
                    // order, and the handler processes them in that order, so the login goes
                    // first.
                    Message loginMsg = handler.obtainMessage();
                    loginMsg.what = Service_handler_send_Message;
                    loginMsg.obj = MessageManager.getVistorsMessage( getApplicationContext(),
                            MessageManager.getLoginVistorsbody( getApplicationContext(),
                                    configManger.getString("UserId"), configManger.getString("CompanyId")));
                    handler.sendMessage(loginMsg);
                    handler.sendEmptyMessage(Service_handler_start_head);
                    for (AccMessage message : messageList) {
                        Message msg = handler.obtainMessage();
                        msg.what = Service_handler_send_Message;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }
                    // The queued messages now live in the handler's queue, so the list can be
                    // cleared.
                    messageList.clear();
                }else {
                    bConnect = false;
                }

            } catch (Exception e) {
                // A failed attempt is only logged; a later start command tries again.
                android.util.Log.e(TAG, "error conncet "+e.toString());
            }
        }
    };

    /**
     * Clearing isStopService lets onStartCommand connect; creating the handler here lets queued
     * sends reach this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        acquireWakeLock();
        isStopService = false;
        configManger = ConfigManger.getInstance(this);
        crashApplication = CrashApplication.getApplicationInstance();
        handler = new Handler(this);
        com.galvatro.android53kf.utils.Log.mlog = true;
        ConfigManger.getInstance(getApplicationContext()).setBool("isLgi",true);
    }

    /**
     * Starts true, but onCreate clears it before any start command. Service_handler_Stop_service
     * sets it again, which makes onStartCommand do nothing and onDestroy skip the restart.
     */
    public static boolean isStopService = true;

    /**
     * Each start command that passes these checks launches a new connect attempt; this is how the
     * timers, the network receiver and sendMessage reconnect. START_REDELIVER_INTENT asks the
     * system to restart the service with its last intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isStopService) {
            return START_NOT_STICKY;
        }
        if (!ConfigManger.getInstance(this).getBool("is_exit_app")){
            String jd= ConfigManger.getInstance(getApplicationContext()).getString("jd_permission");
            if (ConfigManger.getInstance(getApplicationContext()).getString("webvistorcheck_permission").equals("1") ||jd.equals("admin")){
                initSocket();
            }

        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Order matters: the timers stop before the session closes, and the statics are nulled so the
     * next connect builds a fresh connector instead of reusing a disposed one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            releaseWakeLock();
            StopHeadTimer();
            bConnect = false;
            mHasNetWork=false;
            if (connectFuture != null && connectFuture.isConnected()) {
                connectFuture.getSession().close(true);
            }
            // A failed connect leaves a connector too; its I/O threads end only with dispose.
            if (connector != null) {
                connector.dispose();
            }
            connector = null;
            connectFuture = null;
            // The restart goes through Service_handler_reStart_service, which checks again after 6
            // seconds whether a session is open.
            if (!isStopService) {
                if (getHandler()!=null){
                    getHandler().sendEmptyMessage(Service_handler_reStart_service);
                }
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, ""+e.toString() );
        }
    }

    /**
     * Without network, no connect is tried; the connectivity receiver starts the service again
     * once the network is back.
     */
    private void initSocket() {
        if (Filestool.isConnect(this)){
            mHasNetWork=true;
            Thread thread = new Thread(runnable, "53TcpConnectThread");
            thread.start();
        }else{
            mHasNetWork=false;
            RegisteredNetWorkBroadcast();
        }


    }

    @SuppressLint("NewApi")
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * The null check keeps a single daemon timer; the first tick comes after 20 seconds and then
     * every 20 seconds.
     */
    private void startHeadTimer() {
        if (timer_heart == null) {
            timer_heart = new Timer("AccHeardThread",
                    true);
            timer_heart.scheduleAtFixedRate(new HeardTimer(), 20000,
                    20000);
        }

    }

    /**
     * Each tick sends a TGET heartbeat only if no frame was sent or received for 20 seconds; if
     * the session is gone, it stops the timers and starts the service to reconnect.
     */
    class HeardTimer extends TimerTask {

        @Override
        public void run() {
            Logger.d("53KF TGET");
            try {
                if (mHasNetWork){

                if (bConnect) {
                    // A closed or closing session ends the heartbeat here and triggers a fresh
                    // connect through onStartCommand.
                    if (connectFuture.isConnected() && !connectFuture.getSession().isClosing()) {

                        JSONObject jsonObject = new JSONObject();
                        String body = "";
                        try {
                            jsonObject.put("cmd", "TGET");
                            jsonObject.put("sid", ConfigManger.getInstance(ConnVistorsService.this).getString("UserId"));
                            jsonObject.put("dwid", ConfigManger.getInstance(ConnVistorsService.this).getString("CompanyId"));
                            body = jsonObject.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        heartMessage = MessageManager.getVistorsHeartMessage(
                                getApplicationContext(), body);
                        // Heartbeat time is refreshed by both the encoder and the decoder.
                        // Example: with the last frame at 5 s, a tick at 20 s sees 15 s and sends
                        // nothing, while a tick at 40 s sees 35 s and sends.
                        if ((System.currentTimeMillis() - crashApplication.getAccHeartTime() >=20000)) {

                            Message msg = handler.obtainMessage();
                            msg.what = Service_handler_send_Message;
                            msg.obj = heartMessage;
                            handler.sendMessage(msg);
                        }

                    }else{
                        StopHeadTimer();
                        startService(new Intent(ConnVistorsService.this, ConnVistorsService.class));
                    }
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot check 6 seconds later; the null check stops a second timer from being scheduled
     * while one is pending.
     */
    private void reStartServiceTimer(){
        try {
            if (timer_startService == null) {
                timer_startService = new Timer("acc_timer_reStartService",
                        true);

                timer_startService.schedule(new reStartServiceHeardTimer(this), 6000);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "reStartServiceTimer:"+e.toString() );
        }

    }


    /**
     * Given the service itself as context; it only cancels its timer when a session is open, and
     * otherwise starts the service to reconnect.
     */
    class reStartServiceHeardTimer extends TimerTask {
        private Context context;
        public reStartServiceHeardTimer(Context context){
            this.context=context;
        }


        @Override
        public void run() {

            try {
                if (connectFuture != null && connectFuture.getSession() != null  && !connectFuture.getSession().isClosing()) {

                        if (timer_startService != null) {
                            timer_startService.cancel();
                            timer_startService = null;

                        }
                } else {
                    Intent restartIntent = new Intent();
                    restartIntent.setClass(context, ConnVistorsService.class);
                    context.startService(restartIntent);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same check as reStartServiceHeardTimer, made only once the heartbeat time is stale; for
     * example, 60 s without a frame and a closing session starts the service.
     */
    class reStartService extends TimerTask {
        private Context context;

        public reStartService(Context context){
            this.context=context;
        }


        @Override
        public void run() {


            try {

                //当心跳时间超过51s且连接已断开时重启服务
                if ((System.currentTimeMillis() - crashApplication.getAccHeartTime() > 51000)) {

                    if (connectFuture != null && connectFuture.getSession() != null  && !connectFuture.getSession().isClosing()) {

                        if (timer_startService != null) {
                            timer_startService.cancel();
                            timer_startService = null;

                        }
                    } else {
                        Intent restartIntent = new Intent();
                        restartIntent.setClass(context, ConnVistorsService.class);
                        context.startService(restartIntent);
                    }
                }

            } catch (Exception e) {

            }

        }
    }

    /**
     * Registered only while offline. On reconnect it unregisters itself, clears the field so it
     * can be registered again, and starts the service; on loss it stops the timers.
     */
    class NetWorkBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Filestool.isConnect(getApplicationContext())) {
                unregisterReceiver(netWorkBroadcast);
                netWorkBroadcast=null;
                startService(new Intent(ConnVistorsService.this,
                        ConnVistorsService.class));
            }else {
                StopHeadTimer();
            }

        }
    }

    /**
     * The "ACCcheckService" action runs one heartbeat check at once on the receiver's thread.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ACCcheckService".equals(intent.getAction())) {
                new HeardTimer().run();
            }
        }
    }

    /**
     * Nulling each timer after cancelling lets the start methods' null checks create new ones.
     */
    private void StopHeadTimer() {

        if (timer_heart != null) {
            timer_heart.cancel();
            timer_heart = null;
        }

        if (timer_startService != null) {
            timer_startService.cancel();
            timer_startService = null;
        }
        if (restart_service != null) {
            restart_service.cancel();
            restart_service = null;
        }

    }

    /**
     * The handler is built in onCreate on the main thread, so these cases run there; returning
     * false also lets Handler.handleMessage run.
     */
    @Override
    public boolean handleMessage(Message msg) {

        try {
            switch (msg.what) {
                case Service_handler_send_Message:
                    if (msg.obj != null) {
                        AccMessage message = (AccMessage) msg.obj;
                        sendMessage(message);
                    }

                    break;

                case Service_handler_Stop_service:
                    // Setting the flag before stopSelf makes onDestroy skip its restart.
                    isStopService = true;
                    // the next message is queued and starts the service again
                    handler = null;
                    stopSelf();
                    break;

                case Service_handler_start_head:
                    startHeadTimer();
                    break;
                case Service_handler_reStart_service:
                    reStartServiceTimer();
                    break;

                case Service_handler_stop_head:
                    StopHeadTimer();
                    break;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, ""+e.toString() );
        }
        return false;
    }

    /**
     * Uses an AsyncTask so the write and executeTcp's one-second sleep run off the main thread,
     * while onPostExecute runs back on it.
     */
    public void sendMessage(AccMessage message) {
            new AsyncTask<AccMessage, Integer, Integer>() {
                @Override
                protected Integer doInBackground(AccMessage... params) {
                    int result = 0;
                    // Writes when connected and the session is not closed (sessionClosed clears
                    // mHasNetWork); otherwise the message is queued for replay. The result is 0
                    // for a queued message, 1 for a sent one, and 2 for a queued QUIT, TGET, LGI
                    // or ACL.
                    if (bConnect && mHasNetWork) {
                        executeTcp(params[0]);
                        result = 1;
                    } else {
                        messageList.add(params[0]);
                        String cmd = params[0].getHeaders("cmd");
                        if ("QUIT".equals(cmd)||"TGET".equals(cmd)||"LGI".equals(cmd)||"ACL".equals(cmd)) {
                            result = 2;
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {

                    switch (result) {
                        case 0:
                            // A queued message starts the service only when the connector has no
                            // managed session; starting it reconnects and replays messageList.
                            if (connector != null) {
                                if (connector.getManagedSessionCount()!= 0) break;
                            }
                            startService(new Intent(ConnVistorsService.this,
                                    ConnVistorsService.class));
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                    }

                }

            }.execute(message);

    }


    /**
     * Synchronized, so writes happen one at a time, each followed by a 1-second pause. Permissions
     * are checked again, and a failed write is only logged without queuing the message.
     */
    private synchronized void executeTcp(AccMessage message) {
        try {

            String jd= ConfigManger.getInstance(getApplicationContext()).getString("jd_permission");
            if (ConfigManger.getInstance(getApplicationContext()).getString("webvistorcheck_permission").equals("1") ||jd.equals("admin")){
                connectFuture.getSession().write(message);
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "execute tcp write exception! "+e.toString() );
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            // "power" is the string value of Context.POWER_SERVICE.
            PowerManager pm = (PowerManager) getSystemService("power");
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off until releaseWakeLock
            // runs in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    /**
     * The null check keeps at most one registration.
     */
    private void RegisteredNetWorkBroadcast(){
        if (netWorkBroadcast==null){
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            netWorkBroadcast=new NetWorkBroadcast();
            registerReceiver(netWorkBroadcast,intentFilter);
        }
    }

    /**
     * Releases only a held lock, so repeated onDestroy calls do not release twice.
     */
    private void releaseWakeLock() {
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Null before onCreate and after Service_handler_Stop_service; callers check it before
     * posting.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Null before the first connect attempt and after onDestroy.
     */
    public static SocketConnector getConnector() {
        return connector;
    }

    /**
     * Null until the first connect attempt and after onDestroy.
     */
    public static ConnectFuture getConnectFuture() {
        return connectFuture;
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG,"the memory is low");
        super.onLowMemory();
    }
}
