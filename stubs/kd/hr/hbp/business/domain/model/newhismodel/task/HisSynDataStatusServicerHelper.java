// Stand-in for the HR base platform's sync-status service: writes each error of the check results
// as a row of the entity "host_hissyncerrorlog" {entitynumber, boid, errornumber, errormsg}.
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;

public class HisSynDataStatusServicerHelper {
    private HisSynDataStatusServicerHelper() {
    }

    public static void writeErrorLog(Map<String, HisEntitySyncStatusValidateResultBo> results) {
        for (HisEntitySyncStatusValidateResultBo result : results.values()) {
            for (HisEntityValidateErrorMsgBo error : result.getHisEntityValidateErrorMsgBoList()) {
                DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("host_hissyncerrorlog"));
                log.set("entitynumber", result.getEntityNumber());
                log.set("boid", error.getBoId());
                log.set("errornumber", error.getErrorNumber());
                log.set("errormsg", error.getErrorMsg());
                Store.save(log);
            }
        }
    }
}
