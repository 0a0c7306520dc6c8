/*
 * Runs one daemon thread that walks the Tcp53AccAnswerHelper map about once a second. It writes
 * each stored package again over the current session once 10 seconds have passed since its last
 * send, as long as its send count is below 3. When the static isStart flag is false, getInstance
 * builds and starts a fresh thread, because a finished Thread can't be restarted.
 */
package com.kf.visitors.service;

import android.content.Context;
import android.util.Log;

import com.galvatro.android53kf.utils.ConfigManger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * <p/>
 * 描述:4 tcp相关应答:
 */
public class Tcp53AccAnswerThread extends Thread {

    private static final String TAG = "Tcp53AccAnswerThread";
    private static Tcp53AccAnswerThread accAnswerThread;
    private ConfigManger configManger;
    private static boolean isStart = true;
    //应答间隔时间10s
    private static final long interval = 10000;
    //重发次数
    private static final int resendCount = 3;
    private IoSession ioSession;
    private static Context appContext;
    private static Map<String, String> sendFailedMessage;

    public Tcp53AccAnswerThread(String name) {
        setName(name);
        // The static field always points at the newest thread, so later getInstance calls return
        // it.
        accAnswerThread = this;
        configManger = ConfigManger.getInstance(appContext);


    }

    public static Tcp53AccAnswerThread getInstance() {
        // A false isStart makes this call build and start a replacement thread and set the flag
        // back to true.
        if (accAnswerThread == null || !isStart) {
            accAnswerThread = new Tcp53AccAnswerThread("Tcp53AccAnswerThread");
            accAnswerThread.setDaemon(true);
            isStart = true;
            accAnswerThread.start();
            Log.e(TAG, "应答线程启动--->>>");
            sendFailedMessage = new HashMap<>();
        }
        return accAnswerThread;
    }

    public static Map<String, String> getSendFailedMessage() {
        return sendFailedMessage;
    }

    public void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setIo(IoSession io) {
        ioSession = io;
    }

    /**
     * 线程是否在运行
     */
    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean isStart) {
        Tcp53AccAnswerThread.isStart = isStart;
    }

    @Override
    public void run() {
        while (isStart) {
            Iterator<Map.Entry<String, Tcp53AccAnswerMessage>> it = Tcp53AccAnswerHelper.getInstance().getaccAnswerMessageMap().entrySet().iterator();

            while (it.hasNext()) {
                try {
                    Map.Entry<String, Tcp53AccAnswerMessage> entry = it.next();
                    String key = entry.getKey();
                    // The value is read again by key, so an entry removed by an acknowledgement
                    // after the iterator reached it is skipped instead of resent.
                    Tcp53AccAnswerMessage value = Tcp53AccAnswerHelper.getInstance().getaccAnswerMessageMap().get(key);
                    if (value == null) {
                        continue;
                    }
                    long time = System.currentTimeMillis();
                    // Example: a package last sent 9,500 ms ago waits for a later pass; at 10,000
                    // ms or more with a count below 3 it is written, and its time and count are
                    // updated.
                    if ((time - value.getSendTime()) >= interval && value.getSendCount() < resendCount) {
                        //当前接连状态
                        if (ioSession == null) {
                            // With no session the whole run method returns and the thread ends;
                            // isAlive then reports false, and addMessageList rebuilds the thread.
                            return;
                        }
                        //向服务端发送应答包
                        ioSession.write(value.getAccMessage());
                        //同步缓存map中数据
                        value.setSendTime(time);
                        value.addUpCount();
                    }

                } catch (Exception e) {
                    // A failure on one entry is logged, and the walk moves on to the next entry.
                    Log.e(getName(), e.toString());
                }

            }
            //线程循环时间1000毫秒一次
            try {
                // The one-second pause bounds how late a resend can be: about one second plus one
                // pass beyond the 10-second interval.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
