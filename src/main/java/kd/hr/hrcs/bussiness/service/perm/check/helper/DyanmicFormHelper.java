/*
 * Checks whether an entity is a dynamic form or a report by reading its model type from the
 * object-type records. For such entities it looks up a property's base data type in the
 * hrcs_dynaformctrl configuration. getPropTypeFromDynamicForm runs the model-type check first and
 * reads the configuration only if that check passes; it returns null whenever either step finds
 * nothing.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 封装判断单据是否是动态单或报表
 */

public class DyanmicFormHelper {
    private static final Log LOGGER = LogFactory.getLog(DyanmicFormHelper.class);

    public static String getPropTypeFromDynamicForm(String entityNumber, String propKey) {
        if (!isDynamicFormOrReport(entityNumber)) {
            return null;
        }

        return getPropEntityNumber(entityNumber, propKey);
    }

    /**
     * 特殊处理，如果只是动态单，一般查询kd.bos.entity类型的实体元数据，获取不到
     */
    public static boolean isDynamicFormOrReport(String entityNumber) {
        // Only the modeltype column of the record whose number equals entityNumber is read; an
        // unknown entity gives false.
        HRBaseServiceHelper objectTypeHelper = new HRBaseServiceHelper("bos_objecttype");
        DynamicObject dynamicObject = objectTypeHelper.queryOriginalOne("modeltype", new QFilter("number", "=", entityNumber));
        if (dynamicObject == null) {
            return false;
        }
        String modelType = dynamicObject.getString("modeltype");
        return HRStringUtils.equals("DynamicFormModel", modelType) || HRStringUtils.equals("ReportFormModel", modelType);
    }

    private static String getPropEntityNumber(String entityNumber, String propKey) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        // A single configuration record is read for the entity, and its entries are scanned in
        // their stored order.
        DynamicObject dynamicObject = helper.queryOne("entryentity.propkey,entryentity.bdtype", new QFilter("entitytype", "=", entityNumber));
        if (dynamicObject == null) {
            return null;
        }
        DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyno : entryColl) {
            String relatPropKey = entryDyno.getString("propkey");
            // Matches either the exact key or any entry whose key contains the key as a whole path
            // segment followed by a dot, so "emp" also matches "emp.name" but not "superemp.name";
            // the first matching entry wins.
            if (HRStringUtils.equals(relatPropKey, propKey) || relatPropKey.startsWith(propKey + ".")
                    || relatPropKey.contains("." + propKey + ".")) {
                // The value returned is the ID of the matching entry's bdtype reference, not its
                // number.
                return entryDyno.getString("bdtype.id");
            }
        }
        return null;
    }
}
