/*
 * Resends the packets in Tcp53AnswerHelper's pending map from a background loop. Once a second it
 * walks the map and writes to the stored session each entry whose last send is at least 10 s old
 * and whose count is below 3. Entries leave the map only when Tcp53AnswerHelper removes them. The
 * thread and its running flag are static, so getInstance hands callers the same running thread
 * until setStart(false) ends the loop.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * TCP 应答线程类
 */
public class Tcp53AnswerThread extends Thread
{
	
	private final static String TAG = Tcp53AnswerThread.class.getSimpleName();
	
	private static Tcp53AnswerThread answerThread;
	/**
	 * Static, so setStart(false) stops the running loop and makes the next getInstance build and
	 * start a new thread.
	 */
	private static boolean isStart = true;
	
	private IoSession ioSession;
	
	private static final long interval = 10000;         // 重传间隔时间
	private static final int resendCount = 3;           // 重传次数

	public Tcp53AnswerThread(String name)
	{
		super();
		setName(name);
		answerThread = this;
	}
	
	
	/**
	 * The thread is a daemon, so it does not keep the process alive.
	 */
	public static Tcp53AnswerThread getInstance()
	{
		if(answerThread == null || !isStart){
			answerThread = new Tcp53AnswerThread("Tcp53AnswerThread");
			answerThread.setDaemon(true);
			isStart = true;
            answerThread.start();
            Log.e(TAG,"应答线程启动--->>>");
        }
		
		return answerThread;
	}
	
	/**
	 * Every resend goes to this session; addMessageList sets it.
	 */
	public void setIo(IoSession io){
		this.ioSession = io;
	}
	
	public boolean isStart() {
		return isStart;
	}
	public void setStart(boolean isStart) {
		Tcp53AnswerThread.isStart = isStart;
	}
	

	@Override
	public void run() {

		long curTime;

		while ( isStart) {

			// The ConcurrentHashMap iterator does not throw when other threads add or remove
			// entries during the pass.
			Iterator<Map.Entry<Long, Tcp53AnswerMessage>> it = Tcp53AnswerHelper.getInstance().getAnswerMessageMap().entrySet().iterator();
			while (it.hasNext()) {
				try {
					Map.Entry<Long, Tcp53AnswerMessage> entry = it.next();
					long key = entry.getKey();

					Tcp53AnswerMessage msg = Tcp53AnswerHelper.getInstance().getAnswerMessageMap().get(key);
					if (msg != null) {

						curTime = System.currentTimeMillis();
						// Count starts at 1, so resends come at about 10 s (count 2) and 20 s
						// (count 3), then stop: at most two resends.
						if ((curTime - msg.getTime() >= interval) && (msg.getCount() < resendCount)) {
							// break ends this pass only; the remaining entries are checked again
							// after the one-second sleep.
							if (ioSession == null) {
								// No session yet: try again on the next round
								break;
							}
							ioSession.write(msg.getMessage());
							msg.setTime(curTime);
							msg.addUpCount();
						} else if (curTime - msg.getTime() >= interval) {
							msg.getCount();
						}
					}
				}catch (Exception e) {

				}	
			}

			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
