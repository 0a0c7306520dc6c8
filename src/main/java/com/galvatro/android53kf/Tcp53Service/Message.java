package com.galvatro.android53kf.Tcp53Service;

import java.util.HashMap;
import java.util.Map;

/**
 * One packet of the MINA main-channel format (56-byte header, see RequestDecoder2): the header
 * fields and the body's top-level keys as text, and the JSON body.
 */
public class Message implements Cloneable {
    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> parameters = new HashMap<String, String>();
    private String body;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The copy has its own header and parameter maps, so an answer built from it leaves the
     * received packet unchanged.
     */
    @Override
    public Message clone() throws CloneNotSupportedException {
        Message message = (Message) super.clone();
        message.headers = new HashMap<String, String>(headers);
        message.parameters = new HashMap<String, String>(parameters);
        return message;
    }

    @Override
    public String toString() {
        return "Message" + headers + body;
    }
}
