/*
 * Supplies the heartbeat messages for MINA's keep-alive filter. getRequest builds a GETT body with
 * the stored user id and wraps it in a Message addressed from the stored local address to the
 * stored service address. isResponse recognises replies made only of GETT messages. isRequest
 * always returns false and getResponse returns null, so incoming data is never taken as a ping and
 * no reply is sent.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.Tcp53Request.Tcp53Command;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientKeepAliveFactoryImpl implements KeepAliveMessageFactory {
    /**
     * Static, so every instance shares it; each getRequest call replaces it with the newest
     * heartbeat.
     */
    private static Message heartMessage;
    private Context context;

    public ClientKeepAliveFactoryImpl(Context context) {
        this.context = context;
    }

    /*
    * 判断session传过来的消息是否是心跳请求，这里始终不是
    * */
    @Override
    public boolean isRequest(IoSession session, Object message) {
        return false;
    }

    //判断收到的消息中是否有心跳回复(GETT)
    @Override
    public boolean isResponse(IoSession session, Object message) {
        List<Message> msglist = new ArrayList<>();
        // RequestDecoder2 writes each decoded packet as an ArrayList of Message. Only that exact
        // class is unpacked, and any other object is cast to a single Message.
        if (message.getClass().equals(ArrayList.class)) {
            msglist = (List<Message>) message;
        } else {
            msglist.add((Message) message);
        }
        boolean gett = false;
        for (Message msg : msglist) {
            // Empty bodies are skipped, so a list holding only empty bodies gives false, just as
            // an empty list does.
            if (TextUtils.isEmpty(msg.getBody())) {
                continue;
            }
            String cmd = Tcp53AnswerHelper.getInstance().parseTcpMessage(msg);
            if (Tcp53Command.GETT.equals(cmd)) {
                Logger.d("心跳流程 ClientKeepAliveFactoryImpl isResponse 54" + msg.toString());
                gett = true;
            } else {
                // KeepAliveFilter keeps a keep-alive reply from the next filter, so a list that
                // also holds other messages is not one.
                return false;
            }
        }
        return gett;
    }

    /*
   * 发送过去的 的ping 数据
   * */
    @Override
    public Object getRequest(IoSession session) {
        Logger.d("心跳流程 ClientKeepAliveFactoryImpl getRequest 66");
        JSONObject jsonObject = new JSONObject();
        // Stays null if building the JSON throws, and that null body is then passed to
        // MessageManager.getMessage.
        String body = null;
        try {
            jsonObject.put("userid", ConfigManger.getInstance(context).getString("UserId"));
            jsonObject.put("cmd", Tcp53Command.GETT);
            body = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        heartMessage = MessageManager.getMessage(context, ConfigManger.getInstance(context).getString("TCP_localAdress"),
                ConfigManger.getInstance(context).getString("TCP_ServiceAdress"), body, 10);
        return heartMessage;
    }

    /*
    * 不回复心跳请求
    * */
    @Override
    public Object getResponse(IoSession session, Object request) {
        Logger.d("GETT getResponse");
        return null;
    }


}
