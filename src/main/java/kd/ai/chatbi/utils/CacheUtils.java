/*
 * Keeps an in-process, time-limited string cache in one static map. Entries expire lazily: a stale
 * entry is dropped only when get finds it.
 */
package kd.ai.chatbi.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Text values by region and key, shared by all threads, each kept until its timeout (in seconds)
 * runs out.
 */
public class CacheUtils {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    /**
     * Joins region and key with a colon, so region a with key b:c and region a:b with key c share
     * one slot, a:b:c.
     */
    private static String key(String region, String key) {
        return region + ":" + key;
    }

    public static String get(String region, String key) {
        Entry entry = CACHE.get(key(region, key));
        if (null == entry) {
            return null;
        }
        if (entry.expireAt <= System.currentTimeMillis()) {
            // The two-argument remove deletes only this stale entry, so a fresh value that another
            // thread has put meanwhile is kept.
            CACHE.remove(key(region, key), entry);
            return null;
        }
        return entry.value;
    }

    public static void set(String region, String key, String value, int timeout) {
        // The timeout is in seconds and is widened to long milliseconds before the addition; for
        // example, 60 gives now plus 60000. A zero or negative timeout makes the entry stale at
        // once.
        CACHE.put(key(region, key), new Entry(value, System.currentTimeMillis() + timeout * 1000L));
    }

    public static void remove(String region, String key) {
        CACHE.remove(key(region, key));
    }
}
