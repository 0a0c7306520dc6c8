package com.galvatro.android53kf.handler;

import com.alibaba.fastjson.JSON;
import com.galvatro.android53kf.entities.RequestMessage;

import java.util.Map;

/**
 * JSON text of the main channel to and from its parameter maps.
 */
public class JsonMessageUtils {

    public static String MapToJsonString(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /**
     * Each top-level key becomes a parameter; a nested value such as datas reads back as its JSON
     * text.
     */
    public static RequestMessage parse2RequestMessage(String json) {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setParameters(JSON.parseObject(json));
        return requestMessage;
    }
}
