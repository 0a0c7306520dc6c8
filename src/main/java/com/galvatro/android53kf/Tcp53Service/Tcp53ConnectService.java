/*
 * An Android service that keeps one Netty TCP connection to the address and port stored in
 * ConfigManger and sends requests over it. onCreate takes a partial wake lock, creates the static
 * Handler whose handleMessage carries out each service operation, and builds the Netty bootstrap.
 * onStartCommand connects on a worker thread, and afterConnect then starts the heartbeat timer and
 * replays requests queued while offline. sendMessage writes a request as zlib-compressed JSON when
 * connected, or else queues it. A failed connect or a stale heartbeat starts a 6-second timer that
 * calls startService until the connection is up.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.galvatro.android53kf.entities.RequestMessage;
import com.galvatro.android53kf.handler.TimeClientHandler;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;
import com.galvatro.android53kf.utils.ZLibUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName Tcp53ConnectService
 * @Description TCP 长连接服务
 */
public class Tcp53ConnectService extends Service implements Handler.Callback {

    private final static String TAG = Tcp53ConnectService.class.getSimpleName();

    //服务操作标识
    public final static int Service_handler_send_Message = 101010;
    public final static int Service_handler_Stop_service = 101011;
    public final static int Service_handler_start_heart = 101012;
    public final static int Service_handler_down_app = 101013;
    public final static int Service_handler_down_app_over = 101014;
    public final static int Service_handler_reStart_service = 101015;
    public final static int Service_handler_stop_head = 101016;


    //网络广播
    private NetWorkBroadcast netWorkBroadcast;
    //下载广播
    private TcpReceiver receiver;

    //判断是否有网络
    public static boolean mHasNetWork = false;
    //等待网络连接发送消息
    public static volatile List<RequestMessage> messageList = new ArrayList<RequestMessage>();
    /**
     * Set by the connect thread and read by sends and timers; null before the first connect and
     * after onDestroy.
     */
    ChannelFuture channelFuture;
    /**
     * False from onCreate until onDestroy; onStartCommand does nothing while it is true.
     */
    public static volatile boolean isStopService = true;

    //心跳timer锁
    private Timer timer_heart = null;
    //服务断开后重启timer锁
    private Timer timer_startService = null;
    /**
     * Created in onCreate on the main thread, so messages posted by worker and timer threads are
     * handled there by handleMessage.
     */
    private static Handler osHandler;
    /**
     * Set true only when afterConnect finds the channel active; sendMessage writes only while this
     * and mHasNetWork are both true.
     */
    public static boolean isConnect = false;

    public static Handler getHandler() {
        return osHandler;
    }

    private ConfigManger configManger;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wake lock is held from creation until onDestroy.
        acquireWakeLock();
        isStopService = false;
        osHandler = new Handler(this);
        com.galvatro.android53kf.utils.Log.mlog = false;
        initConnetcor();
        com.orhanobut.logger.Logger.d( "强制下线  Tcp53ConnectService onCreate");
        // Setting isLgn to true lets the first onStartCommand after creation pass its check.
        ConfigManger.getInstance(getApplicationContext()).setBool("isLgn",true);

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(!isStopService) {
            configManger = ConfigManger.getInstance(getApplicationContext());
            // No connect once the user has exited the app or while isLgn is false.
            if (configManger.getBool("is_exit_app") || !configManger.getBool("isLgn"))
            {
                return Service.START_NOT_STICKY;
            }
            com.orhanobut.logger.Logger.d( "强制下线  onStartCommand");
            String jd = ConfigManger.getInstance(getApplicationContext()).getString("jd_permission");
            // Only a jd_permission of "admin" or "2" opens the socket.
            if(jd.equals("admin")||jd.equals("2")) {
                initSocket();
            }
            // isLgn is used up here, so a later start connects only after onCreate or the restart
            // timer sets it to true again.
            configManger.setBool("isLgn",false);
        }else
        {
            com.orhanobut.logger.Logger.d( "强制下线  Tcp53ConnectService onStartCommand isStopService");
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it;
        // reconnects come from the restart timer and the network broadcast.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.i("onDestroy","onDestroyonDestroyonDestroyonDestroyonDestroy");
        try {
            releaseWakeLock();
            stopHeartTimer();
            bConnect = false;
            mHasNetWork = false;

            // The channel and event loop group are shut down only while connected.
            if (channelFuture != null&&isConnect) {
                channelFuture.channel().close();
                isConnect = false;
                group.shutdownGracefully();
            }
            isStopService = true;
            // Cleared so that a later initConnetcor builds a fresh group and bootstrap.
            group = null;
            channelFuture = null;
            bootstrap = null;
            if (!isStopService){

                if (getHandler() != null) {
                    getHandler().sendEmptyMessage(Service_handler_reStart_service);
                }
            }else {
                stopSelf();
            }
        }catch (Exception e){
            android.util.Log.e(TAG, "" + e.toString());
        }
    }

    private void initConnetcor() {
        // An existing group is reused, but the bootstrap is always rebuilt.
        if (group == null) {
            group = new NioEventLoopGroup();
        }
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {

                        // The 4-byte length counts itself: a length of 20 with adjustment -4
                        // yields a 20-byte frame, and the 4 header bytes are then stripped,
                        // leaving 16 payload bytes.
                        socketChannel.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, -4, 4));
                        // Writes payload length plus 4 to match the decoder: a 16-byte payload
                        // gets a header of 20.
                        socketChannel.pipeline().addLast(new LengthFieldPrepender(4,4));
                        // Turns each stripped frame into a byte[] before TimeClientHandler
                        // receives it.
                        socketChannel.pipeline().addLast(new ByteArrayDecoder());
                        socketChannel.pipeline().addLast(TimeClientHandler.getInstance(CrashApplication.appContext));

                    }
                });
    }
    /**
     * @Title: initSocket
     */
    private void initSocket() {

        if (Filestool.isConnect(this)) {
            mHasNetWork = true;
            // Runs on its own thread because sync() blocks until the connect finishes, and
            // onStartCommand runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bootstrap == null) {
                            initConnetcor();
                        }
                        String address = ConfigManger.getInstance(getApplicationContext()).getString("TCP_ServiceAdress");
                        int port = ConfigManger.getInstance(getApplicationContext()).getInt("TCP_port");
                        // sync() rethrows a failed connect, which leads to the catch and the
                        // restart timer.
                        channelFuture = bootstrap.connect(address, port).sync();
                        afterConnect();
                    } catch (Exception e) {
                        com.orhanobut.logger.Logger.d("53客服Netty");
                        e.printStackTrace();
                        // The connect failed: the restart timer tries again until it is up
                        osHandler.sendEmptyMessage(Service_handler_reStart_service);
                    }
                }
            },"53TcpConnectThread").start();
        } else {
            //没有网络
            mHasNetWork = false;
            // With no network, the connectivity broadcast starts the service again once a network
            // appears.
            RegisteredNetWorkBroadcast();
        }
    }
    private void afterConnect() {
        // channelActive may not have run yet when connect returns, so the channel itself is asked.
        if (channelFuture.channel().isActive()) {
            isConnect = true;
            bConnect = true;
            // The heartbeat starts only on an active channel.
            osHandler.sendEmptyMessage(Service_handler_start_heart);
            // Queued requests are posted back through the Handler so they pass through sendMessage
            // like new ones; the list is cleared after posting.
            for (RequestMessage requestMessage : messageList) {
                android.os.Message m = osHandler.obtainMessage();
                m.what = Service_handler_send_Message;
                m.obj = requestMessage;
                osHandler.sendMessage(m);
            }
            messageList.clear();
        } else {
            // isConnect is left as it was here: no heartbeat starts and the queue is kept.
            bConnect = false;
        }
    }

    //服务Handler
    @Override
    public boolean handleMessage(android.os.Message msg) {

        try {

            // Every case runs on the main thread that owns osHandler.
            switch (msg.what) {

                case Service_handler_send_Message: {
                    if (msg.obj != null) {
                        sendMessage((RequestMessage) msg.obj);
                    }
                }
                break;
                case Service_handler_Stop_service:
                    // Notifications are cancelled before the service stops.
                    Notification53Manager.getInstance(this).canleAllNotification();
                    com.orhanobut.logger.Logger.d( "强制下线  stopSelf");
                    stopSelf();
                    break;
                //开启心跳
                case Service_handler_start_heart:
                    com.orhanobut.logger.Logger.d( "强制下线  start_heart");
                    startHeartTimer();
                    break;
                case Service_handler_down_app:
                    //注册广播接收下载完成消息
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    receiver = new TcpReceiver();
                    // Registers a new TcpReceiver on each request; Service_handler_down_app_over
                    // unregisters it.
                    registerReceiver(receiver, filter);
                    break;
                case Service_handler_down_app_over:
                    //注销广播接收器
                    if (receiver != null) {
                        unregisterReceiver(receiver);
                    }
                    if (msg.obj != null) {
                        // The string form of msg.obj becomes the package URI handed to the
                        // installer.
                        String download_url = msg.obj.toString();
                        Uri install_uri = Uri.parse(download_url);
                        Intent install_intent = new Intent(Intent.ACTION_VIEW);
                        install_intent.setDataAndType(install_uri, "application/vnd.android.package-archive");
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an Activity from a Service
                        // context.
                        install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install_intent);
                    }
                    break;
                case Service_handler_reStart_service:
                    com.orhanobut.logger.Logger.d( "强制下线  restart_service");
                    restartServiceTimer();
                    break;
                case Service_handler_stop_head:
                    com.orhanobut.logger.Logger.d( "强制下线  stopHead");
                    stopHeartTimer();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false makes Handler also call its own handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * @Title: startHeartTimer
     * @Description: 开启心跳
     */
    private void startHeartTimer() {
        //保证只有一个
        if (timer_heart == null) {
            timer_heart = new Timer("HeardThread", true);
            // Daemon timer: the first tick comes 10 s after start, then one every 10 s; the null
            // check keeps to a single timer.
            timer_heart.scheduleAtFixedRate(new HeartTimer(), 10000, 10000);
        }
    }

    /**
     * @Title: restartServiceTimer
     * @Description: 若服务端断开连接，一直重连
     */
    private void restartServiceTimer() {
        try {
            if (timer_startService == null) {
                timer_startService = new Timer("timer_reStartService", true);
                // Fixed-delay schedule: the first try comes after 6 s, then one every 6 s until
                // the task cancels the timer.
                timer_startService.schedule(new restartServiceHeartTimer(this), 6000, 6000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param requestMessage
     * @Title: sendMessage
     */
    public void sendMessage(RequestMessage requestMessage) {
        //执行任务
        new AsyncTask<RequestMessage, Integer, Integer>() {

            @Override
            protected Integer doInBackground(RequestMessage... params) {
                Integer result = 0;

                // A write needs both a network and an active channel.
                if (mHasNetWork && isConnect) {
                    com.orhanobut.logger.Logger.d("退出登录: Tcp53ConnectService/sendMessage()/303");
                    executeTcp(params[0]);
                    result = 1;
                } else {
                    com.orhanobut.logger.Logger.d("退出登录: Tcp53ConnectService/sendMessage()/307");
                    //不是拉流、连接、心跳、退出放入list
                    String cmd = params[0].getParameter("cmd");
                    // These four cmd values are dropped while offline; any other request is queued
                    // for afterConnect.
                    if ("LOT".equals(cmd) || "GUI".equals(cmd) || "GETT".equals(cmd) || "LGN".equals(cmd)) {
                        result = 0;
                    } else {
                        messageList.add(params[0]);
                        result = 0;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                switch (result) {
                    case 0:
                        break;
                    case 1:
                        break;
                }
            }

        }.execute(requestMessage);
    }

    // 执行 tcp连接
    private synchronized void executeTcp(RequestMessage requestMessage) {
        try {
            String jd = ConfigManger.getInstance(getApplicationContext()).getString("jd_permission");
                if(jd.equals("admin")||jd.equals("2")) {
                android.util.Log.i("TimeClientHandlersend", JSONObject.toJSON(requestMessage.getParameters()).toString());
                // Parameters become JSON text, then UTF-8 bytes, then zlib output. The prepender
                // then adds the length: 100 compressed bytes get a header of 104.
                byte data[] = ZLibUtils.compress(JSONObject.toJSON(requestMessage.getParameters()).toString().getBytes("utf-8"));
                ByteBuf resp = Unpooled.copiedBuffer(data);
                channelFuture.channel().writeAndFlush(resp);
            }
            // The pause runs even when the permission check skipped the write.
            Thread.sleep(1000);
            // For cmd QUIT with p_type "2", the service is stopped and the process killed after
            // the pause, so the write had that second to go out.
            if (requestMessage.getParameter("p_type").equals("2") && requestMessage.getParameter("cmd").equals("QUIT")) {
                Filestool.TryStopService(CrashApplication.appContext, Tcp53ConnectService.class.getName());
                Process.killProcess(Process.myPid());
            }
        } catch (Exception e) {
            // Any failure is only logged, and the request is not queued again.
            com.orhanobut.logger.Logger.d( "executeTcp exception");
        }
    }

    /**
     * @Title: stopHeartTimer
     * @Description: 关闭心跳
     */
    private void stopHeartTimer() {
        // Cancels both the heartbeat timer and the restart timer.
        if (timer_heart != null) {
            timer_heart.cancel();
            timer_heart = null;
        }
        if (timer_startService != null) {
            timer_startService.cancel();
            timer_startService = null;
        }
    }

    /**
     * @Title: RegisteredNetWorkBroadcast
     * @Description: 监听网络广播
     */
    private void RegisteredNetWorkBroadcast() {
        // Registers only once; the receiver unregisters itself when a network returns.
        if (netWorkBroadcast == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            netWorkBroadcast = new NetWorkBroadcast();
            registerReceiver(netWorkBroadcast, intentFilter);
        }
    }


    /*************************************
     * 类：广播
     ***********************************/
    class NetWorkBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Network is back: the receiver removes itself and startService runs onStartCommand
            // again.
            if (Filestool.isConnect(getApplicationContext())) {
                unregisterReceiver(netWorkBroadcast);
                netWorkBroadcast = null;
                startService(new Intent(Tcp53ConnectService.this,
                        Tcp53ConnectService.class));
            } else {
                // With no network, the heartbeat and restart timers both stop.
                stopHeartTimer();
            }
        }
    }

    //心跳task
    class HeartTimer extends TimerTask {

        @Override
        public void run() {
            long time = CrashApplication.getApplicationInstance().getHeartTime();
            // Both conditions are needed: when disconnected and the last heartbeat is 60 s old,
            // 60000 > 51000 and a reconnect is posted.
            if (!isConnect && System.currentTimeMillis() - time > 51000) {
                //超过51s未接收到服务端返回的心跳，进行重连
                osHandler.sendEmptyMessage(Service_handler_reStart_service);
            }
        }
    }

    /**
     * @Description: 服务会被异常断开，timer不停执行，重连接服务
     */
    class restartServiceHeartTimer extends TimerTask {

        private Context context;

        public restartServiceHeartTimer(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try{
                // While disconnected, isLgn is set to true so onStartCommand passes its check;
                // once connected, the timer cancels itself.
                if (channelFuture == null||!isConnect) {
                    ConfigManger.getInstance(getApplicationContext()).setBool("isLgn",true);
                    Intent tcpIntent = new Intent();
                    tcpIntent.setClass(context,Tcp53ConnectService.class);
                    com.orhanobut.logger.Logger.d( "强制下线  Tcp53ConnectService restartServiceHeartTimer");
                    context.startService(tcpIntent);

                } else {
                    if (timer_startService != null) {
                        timer_startService.cancel();
                        timer_startService = null;
                    }
                }
            }catch (Exception e){}

        }
    }


    //bConnect 是否长连接
    public static boolean bConnect = false;

    /**
     * Owns Netty's I/O threads; onDestroy shuts it down when connected.
     */
    EventLoopGroup group;
    Bootstrap bootstrap;

    private PowerManager.WakeLock wakeLock;


    /**
     * @Title: acquireWakeLock
     * @Description: 强制服务运行
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the class name is
            // its tag.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                    .getCanonicalName());
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Releases only a held lock; clearing the field lets acquireWakeLock take a new one.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
