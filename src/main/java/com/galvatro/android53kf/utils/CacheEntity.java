/*
 * Holds one value under its key, stamped with the time it was created. It counts as expired once
 * the flag is set or more than timeOut ms have passed since then; with timeOut 5000, that is from
 * 5001 ms on.
 */
package com.galvatro.android53kf.utils;

/**
 * One entry of MessagePacketCache: a received packet kept for timeout ms.
 */
public class CacheEntity {

    private String key;
    private Object value;
    private long timeOut;
    private boolean expired;
    private long lastRefreshTime;

    public CacheEntity(String key, Object value, long timeOut, boolean expired) {
        this.key = key;
        this.value = value;
        this.timeOut = timeOut;
        this.expired = expired;
        this.lastRefreshTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    boolean isExpired() {
        return expired || System.currentTimeMillis() - lastRefreshTime > timeOut;
    }
}
