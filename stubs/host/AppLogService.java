// Host stand-in part: the operation log service; each entry becomes a row of the entity "bos_log"
// {opname, opdescription, bizobjid, bizappid, userid, time}.
package host;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogService implements ILogService {
    @Override
    public void addLog(AppLogInfo logInfo) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_log"));
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("bizappid", logInfo.getBizAppID());
        row.set("userid", logInfo.getUserID());
        row.set("time", new Date());
        Store.save(row);
    }

    @Override
    public void addBatchLog(List<AppLogInfo> logInfos) {
        for (AppLogInfo logInfo : logInfos) {
            addLog(logInfo);
        }
    }
}
