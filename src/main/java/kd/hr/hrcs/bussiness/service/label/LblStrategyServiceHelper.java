/*
 * Static lookups for labelling strategies through helpers supplied by LblHelperConstants: the
 * relation record between one label and one object, and all values of a label.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

/**
 * 打标签策略用到的标签数据：标签在对象上的规则场景及标签值
 */
public class LblStrategyServiceHelper implements LblHelperConstants {

    private LblStrategyServiceHelper() {
    }

    /**
     * 标签与对象的关系（含规则场景、标签维度）
     *
     * @param labelId  标签id
     * @param objectId 对象id
     * @return 关系，无则为空
     */
    public static DynamicObject getRuleScene(Long labelId, Long objectId) {
        // Both filters must match, so the result is the relation for that label and object pair,
        // or none.
        return labelRelDimensionServiceHelper.loadDynamicObject(new QFilter[]{
                new QFilter("label", "=", labelId), new QFilter("labelobject", "=", objectId)});
    }

    /**
     * 标签的标签值
     *
     * @param labelId 标签id
     * @return 标签值
     */
    public static DynamicObject[] getLabelValues(Long labelId) {
        return labelValueServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("label", "=", labelId)});
    }
}
