/*
 * Saves label object fields to hrcs_lblobjectfield in one batch call, and does nothing for a null
 * or empty list.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签对象字段的存储
 */
public class ObjectFieldServiceHelper {

    /**
     * One helper for the entity, shared by every static call.
     */
    private static final HRBaseServiceHelper objectFieldHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");

    private ObjectFieldServiceHelper() {
    }

    /**
     * 批量保存字段（新增或更新）
     *
     * @param fieldList 字段
     */
    public static void saveBatchFields(List<DynamicObject> fieldList) {
        // A null or empty list returns before the helper is touched, so no empty save is sent.
        if (fieldList == null || fieldList.isEmpty()) {
            return;
        }
        objectFieldHelper.save(fieldList.toArray(new DynamicObject[0]));
    }
}
