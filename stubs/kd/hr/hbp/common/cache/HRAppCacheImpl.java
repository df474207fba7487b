// Stand-in for the HR base platform's application cache: values kept in memory until they expire.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

public class HRAppCacheImpl implements IHRAppCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null || (entry[1] != null && (Long) entry[1] < System.currentTimeMillis())) {
            values.remove(key);
            return null;
        }
        return TypeUtils.castToJavaBean(entry[0], type);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, new Object[] {value, null});
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Forgets every value (a new host). */
    void clear() {
        values.clear();
    }
}
