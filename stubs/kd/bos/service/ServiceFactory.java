// Stand-in for the platform's service factory: the operation log service keeps each record as a
// row of the entity "host_applog" {opname, opdescription, bizobjid, bizappid, userid}.
package kd.bos.service;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) logs -> {
                for (AppLogInfo info : logs) {
                    DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_applog"));
                    row.set("opname", info.getOpName());
                    row.set("opdescription", info.getOpDescription());
                    row.set("bizobjid", info.getBizObjID());
                    row.set("bizappid", info.getBizAppID());
                    row.set("userid", info.getUserID());
                    Store.save(row);
                }
            };
        }
        throw new UnsupportedOperationException("the stand-in host has no service " + type.getName());
    }
}
