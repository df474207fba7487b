// Stand-in for the HR base platform's application caches, one per application.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    /** Forgets every cached value (a new host). */
    public static void reset() {
        CACHES.clear();
    }

    public static IHRAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new HRAppCacheImpl());
    }
}
