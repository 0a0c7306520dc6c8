package com.galvatro.android53kf.utils;

import com.galvatro.android53kf.entities.RequestMessage;
import com.galvatro.android53kf.handler.JsonMessageUtils;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

/**
 * Replies of the main channel that the client sends by itself.
 */
public class TcpTools {

    /**
     * Acknowledges the server frame with this id: {"cmd":cmd,"id":id,"p_type":"2"}, compressed
     * like every frame.
     */
    public static void response(ChannelHandlerContext ctx, String id, String cmd) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cmd", cmd);
        map.put("id", id);
        map.put("p_type", "2");
        ctx.writeAndFlush(Unpooled.copiedBuffer(ZLibUtils.compress(JsonMessageUtils.MapToJsonString(map).getBytes("utf-8"))));
    }

    /**
     * The answer to the server's QUIT: the same cmd with p_type "2".
     */
    public static RequestMessage responseQUIT() {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setParameterValue("cmd", "QUIT");
        requestMessage.setParameterValue("p_type", "2");
        return requestMessage;
    }
}
