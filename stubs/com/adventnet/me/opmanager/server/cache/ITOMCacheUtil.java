// Stand-in for the platform's named caches, kept in memory.
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil instance = new ITOMCacheUtil();
    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return instance;
    }

    /** The value under key in that cache, or null. */
    public Object get(String cache, Object key) {
        Map<Object, Object> map = caches.get(cache);
        return map == null || key == null ? null : map.get(key);
    }

    public void put(String cache, Object key, Object value) {
        caches.computeIfAbsent(cache, c -> new ConcurrentHashMap<>()).put(key, value);
    }
}
