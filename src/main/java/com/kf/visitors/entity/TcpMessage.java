package com.kf.visitors.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A packet of the V1.01 format that TcpResponseEncoder2 writes: header fields and the body.
 */
public class TcpMessage {
    private Map<String, String> headers = new HashMap<String, String>();
    private String body;

    public String getHeader(String key) {
        return headers.get(key);
    }

    public String getBody() {
        return body;
    }
}
