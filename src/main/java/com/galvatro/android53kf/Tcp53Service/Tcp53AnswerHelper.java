/*
 * Tracks packets that still wait for a reply, and builds the replies sent back for incoming
 * packets. addMessageList stores each non-reply packet in a map keyed by its data_num header and
 * starts Tcp53AnswerThread, which resends entries from that map. parseTcpMessage removes the entry
 * when a packet with data_type 2 comes back carrying the same data_num; for any other packet it
 * reads the cmd field from the JSON body. The map is static, so every caller shares one pending
 * set.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName Tcp53AnswerHelper
 * @Description 消息响应
 */
public class Tcp53AnswerHelper
{

	private final static String TAG = Tcp53AnswerHelper.class.getSimpleName();

	private static Tcp53AnswerHelper tcp53AnswerHelper;
	
	/**
	 * Static and filled by setContext, so every instance sees the same context.
	 */
	private static Context appContext;
	
	
	// 应答包: the network thread adds and removes while the answer thread iterates
    private static  Map<Long, Tcp53AnswerMessage> answerMessageMap = new ConcurrentHashMap<Long, Tcp53AnswerMessage>();
	
	/**
	 * Read when the instance is built, so setContext must run before the first getInstance for
	 * this to get a context.
	 */
	private ConfigManger configManger = ConfigManger.getInstance(appContext);
    public static Tcp53AnswerHelper getInstance()
    {
        if (tcp53AnswerHelper == null)
        {
        	tcp53AnswerHelper = new Tcp53AnswerHelper();
        }
        return tcp53AnswerHelper;
    }
	
	
	
	/**
	 * context
	 * @param context：上下文
	 */
	public void setContext(Context context)
    {
		// Keeps the application context rather than the caller's, so this static field does not
		// hold an Activity alive.
		Tcp53AnswerHelper.appContext = context.getApplicationContext();
    }

	
	/**
	 * Hands out the live map, which Tcp53AnswerThread iterates while this helper adds and removes
	 * entries.
	 */
	public Map<Long, Tcp53AnswerMessage> getAnswerMessageMap() 
	{
		return answerMessageMap;
	}
	
	/**
	 * 根据包标识从应答列表里获取包
	 * @param dataNum：获取的包的包标识
	 * @return
	 */
	public Tcp53AnswerMessage getAnswerMessageByDataNum(long dataNum)
	{
		return answerMessageMap.get(dataNum);
	}
	
	/**
	 * 将收到的包放到应答队列里
	 * @param answerMessage：TCP应答包
	 */
	public void addAnswerMessage(Tcp53AnswerMessage answerMessage)
	{
		// Long.valueOf throws NumberFormatException on a missing or non-numeric header, and an
		// entry with the same data_num is replaced.
		long dataNum = Long.valueOf(answerMessage.getMessage().getHeader("data_num"));
		answerMessageMap.put(dataNum, answerMessage);
	}
	
	
	/**
	 * @Description 解析消息体，获取消息体cmd
	 * @param msg 收到的消息体
	 */
	public String parseTcpMessage(Message msg) {
		String cmd = null;
		try {
			int dataType = Integer.valueOf(msg.getHeader("data_type"));
			// data_type 2 marks a reply: the matching pending packet is dropped so it is no longer
			// resent, and cmd stays null.
			if (dataType != 2) {
				try {
					
					JSONObject json = new JSONObject(msg.getBody());
					cmd = json.getString("cmd");
				} catch (JSONException e) {
					// Fallback when the body is not a JSON object as it stands: the first and last
					// characters are dropped and the rest is parsed again. If that also fails, the
					// outer catch leaves cmd null.
					String strbody = msg.getBody().substring(1, msg.getBody().length() - 1 );
					JSONObject json = new JSONObject(strbody);
					cmd = json.getString("cmd");
				}
			} else {
				removeMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cmd;
	}
	
	public boolean parseTcpMessageAndAnswer(IoSession session,Message msg)
	{
		try {
            if (session != null) {
                Message answerMsg = msg.clone();

                Map<String, String> headers = answerMsg.getHeaders();
                // 设置包类型
                headers.put("data_type", String.valueOf(2));
                headers.put("body_length", String.valueOf(0));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userid", ConfigManger.getInstance(appContext).getString("UserId"));
                answerMsg.setBody(jsonObject.toString());
                session.write(answerMsg);
                // True only once the write was issued; a null session or any exception while
                // building the reply gives false.
                return true;
            }
        } catch (Exception e) {

            return false;
        }
		return false;
	}

	/**
	 * 把消息放入列表
	 * @param msg：需要放入列表的包
	 */
	public void addMessageList(IoSession session,Message msg)
	{
		try {
			int dataType = Integer.valueOf(msg.getHeader("data_type"));
			// Replies are only logged and never tracked, so a reply is never resent.
			if (dataType == 2) {
				Logger.d("应答包发送："+msg.getHeader("data_num"));

			}
			else
			{
				long dataNum = Long.valueOf(msg.getHeader("data_num"));
				
				// A data_num that is already pending is ignored, so its resend count and time are
				// not reset.
				if (!answerMessageMap.containsKey(dataNum))
				{
					//把消息加入应答消息队列中
					 Tcp53AnswerThread tcp53AnswerThread = Tcp53AnswerThread.getInstance();

					tcp53AnswerThread.setIo(session);
					// Count 1 stands for the first send and the time is now, so the first resend
					// comes 10 s later.
					Tcp53AnswerMessage answerMessage = new Tcp53AnswerMessage(1, System.currentTimeMillis(), msg);
					answerMessageMap.put(dataNum, answerMessage);
					
					//启动线程
					if ( !tcp53AnswerThread.isAlive()) {
						tcp53AnswerThread.start();
					}
				}
			}
		}catch (Exception e) {

		}
	}
	
	public boolean removeMessage(Message msg)
	{
		boolean result = false;
			// There is no try here, so a missing or non-numeric data_num throws to the caller. The
			// result is true only if an entry was pending.
			Tcp53AnswerMessage  tcp53AnswerMessage = getAnswerMessageMap().remove(Long.valueOf(msg.getHeader("data_num")));
			if (tcp53AnswerMessage != null) {
				result = true;	
			}
		return result;
	}
}
