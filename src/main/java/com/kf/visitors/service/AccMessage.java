package com.kf.visitors.service;

import java.util.HashMap;
import java.util.Map;

/**
 * One package of the visitor (ACC) channel: the 92-byte header's fields and the JSON body.
 */
public class AccMessage implements Cloneable {
    private Map<String, Object> headers = new HashMap<String, Object>();
    private Map<String, Object> parameters = new HashMap<String, Object>();
    private String body;

    public Map<String, Object> getHeaders() {
        return headers;
    }

    /**
     * The header as text, or null when it is absent.
     */
    public String getHeaders(String key) {
        Object value = headers.get(key);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The copy has its own header map, so the acknowledgement built from it leaves the received
     * package unchanged.
     */
    @Override
    public AccMessage clone() throws CloneNotSupportedException {
        AccMessage message = (AccMessage) super.clone();
        message.headers = new HashMap<String, Object>(headers);
        message.parameters = new HashMap<String, Object>(parameters);
        return message;
    }

    @Override
    public String toString() {
        return "AccMessage" + headers + body;
    }
}
