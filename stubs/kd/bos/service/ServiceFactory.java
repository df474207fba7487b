// Stand-in for the platform's service locator; the log service writes rows of entity host_oplog.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_oplog"));
                row.set("opname", info.getOpName());
                row.set("opdescription", info.getOpDescription());
                row.set("bizobjid", info.getBizObjID());
                row.set("bizappid", info.getBizAppID());
                row.set("userid", info.getUserID());
                host.Store.save(row);
            };
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
