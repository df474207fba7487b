// Stand-in for the HR base platform's application caches, one per application.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new HRAppCacheImpl());
    }

    /** Empties every application cache (a new host); the cache objects stay the same. */
    public static void reset() {
        for (IHRAppCache cache : CACHES.values()) {
            ((HRAppCacheImpl) cache).clear();
        }
    }
}
