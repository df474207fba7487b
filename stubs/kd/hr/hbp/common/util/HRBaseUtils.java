// Stand-in for the HR base platform's audit-field helpers: creator, modifier and their times.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {
    private HRBaseUtils() {
    }

    public static void setSysField(DynamicObject object) {
        Date now = new Date();
        if (object.get("creator") == null) {
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("createtime", now);
        }
        setModifyField(object);
    }

    public static void setModifyField(DynamicObject object) {
        object.set("modifier", RequestContext.get().getCurrUserId());
        object.set("modifytime", new Date());
    }
}
