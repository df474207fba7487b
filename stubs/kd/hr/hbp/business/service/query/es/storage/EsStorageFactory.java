// Stand-in for the HR base platform's index storage factory: one in-memory storage per group.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EsStorageFactory {
    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    private EsStorageFactory() {
    }

    public static EsStorage getStorage(String group) {
        return STORAGES.computeIfAbsent(group, EsStorage::new);
    }
}
