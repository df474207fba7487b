// Stand-in for the platform's form configuration cache: dropping the cached form rights of users
// (read again on their next open) is recorded as rows of "host_formrightscancel" {userid, kind}.
package kd.bos.mvc;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class FormConfigFactory {
    private FormConfigFactory() {
    }

    private static void record(List<Long> userIds, String kind) {
        for (Long userId : userIds) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_formrightscancel"));
            row.set("userid", userId);
            row.set("kind", kind);
            Store.save(row);
        }
    }

    public static void cancelShowFormRights(List<Long> userIds) {
        record(userIds, "form");
    }

    public static void cancelShowFormDataRights(List<Long> userIds) {
        record(userIds, "data");
    }
}
