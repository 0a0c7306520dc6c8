package com.galvatro.android53kf.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The PackageIds received lately, so that a packet sent twice is handled once.
 */
public class MessagePacketCache {

    private static final Map<String, CacheEntity> cacheMap = new HashMap<String, CacheEntity>();

    /**
     * The entry under key, or null when there is none or its time is up.
     */
    public static synchronized CacheEntity getCacheInfo(String key) {
        CacheEntity entity = cacheMap.get(key);
        if (entity != null && entity.isExpired()) {
            cacheMap.remove(key);
            return null;
        }
        return entity;
    }

    /**
     * Stores the entry and drops those whose time is up.
     */
    public static synchronized void putCache(String key, CacheEntity entity) {
        Iterator<CacheEntity> it = cacheMap.values().iterator();
        while (it.hasNext()) {
            if (it.next().isExpired())
                it.remove();
        }
        cacheMap.put(key, entity);
    }
}
