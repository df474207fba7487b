// Stand-in for the platform's data lock service: the locks held, each with the user who holds it.
package kd.bos.mutex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex {
    /** Lock key (entity, id, operation) -> lock info. */
    static final Map<String, Map<String, String>> LOCKS = Collections.synchronizedMap(new LinkedHashMap<>());

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The info (userid, pageid) of the lock taken last; just the current user when none is held. */
    public Map<String, String> getLockInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, String> lock : LOCKS.values()) {
                info = new LinkedHashMap<>(lock);
            }
        }
        info.putIfAbsent("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        return info;
    }

    /** Takes the lock unless another user holds it. */
    public static boolean lock(String key, String pageId) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> held = LOCKS.get(key);
        if (held != null && !userId.equals(held.get("userid"))) {
            return false;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("userid", userId);
        info.put("pageid", pageId);
        LOCKS.put(key, info);
        return true;
    }

    /** Releases the locks a page took. */
    public static boolean release(String pageId) {
        synchronized (LOCKS) {
            return LOCKS.values().removeIf(lock -> pageId.equals(lock.get("pageid")));
        }
    }
}
