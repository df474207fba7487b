/*
 * Static query helpers over the label object's tables, with one HRBaseServiceHelper per entity
 * created once at class load. They look up ranges by policy ID and entities, relations, fields and
 * config by object ID. They also check whether any label relation, strategy or scene refers to the
 * given objects. Property metadata comes from the entity metadata cache instead.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签对象（业务模型）的数据：实体、实体关系、字段、配置及其引用
 */
public class LabelObjectServiceHelper {

    /**
     * Created once and shared by all callers; each helper is bound to the entity number it is
     * given.
     */
    private static final HRBaseServiceHelper labelObjectHelper = new HRBaseServiceHelper("hrcs_labelobject");
    private static final HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
    private static final HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");
    private static final HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
    private static final HRBaseServiceHelper objConfigHelper = new HRBaseServiceHelper("hrcs_lblobjconfig");
    private static final HRBaseServiceHelper objectRelHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
    private static final HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
    private static final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_labelscene");
    private static final HRBaseServiceHelper policyRangeHelper = new HRBaseServiceHelper("hrcs_labelpolicyrange");

    private LabelObjectServiceHelper() {
    }

    /**
     * 策略的打标签范围（范围字段及其取值）
     */
    public static DynamicObject[] getFilters(Long policyId) {
        // Only the range factor and value columns are loaded.
        return policyRangeHelper.query("lblfactor,value", new QFilter[]{new QFilter("labelpolicy", "=", policyId)});
    }

    /**
     * 实体上的属性
     */
    public static DynamicProperty getProperty(String entityNumber, String propertyName) {
        // instanceof also fails on a null property, so a missing name or a property of another
        // kind gives null rather than an exception.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(propertyName);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public static DynamicObject[] getLabelObjectsByFilter(QFilter filter) {
        return labelObjectHelper.query(new QFilter[]{filter});
    }

    /**
     * 标签对象的实体（按顺序）
     */
    public static DynamicObject[] getJoinEntities(Long lblObjId) {
        // Sorted by the index column so entities come back in their configured order; only the
        // listed columns are loaded.
        return joinEntityHelper.query("id,entitynumber,entityalias,type,index,ismainbo,labelobject",
                new QFilter[]{new QFilter("labelobject", "=", lblObjId)}, "index");
    }

    /**
     * 标签对象的实体关系
     */
    public static DynamicObject[] getEntityRelation(Long lblObjId) {
        return relationHelper.query(new QFilter[]{new QFilter("labelobject", "=", lblObjId)});
    }

    /**
     * 标签对象的字段
     */
    public static DynamicObject[] getFields(Long lblObjId) {
        // The filter field here is labelobjectid, not labelobject as in the relation and entity
        // queries.
        return fieldHelper.query(new QFilter[]{new QFilter("labelobjectid", "=", lblObjId)});
    }

    /**
     * 标签对象的显示字段配置
     */
    public static DynamicObject getLblObjConfig(Long lblObjId) {
        // Loads a single record matching the object ID through loadDynamicObject, unlike the array
        // queries above.
        return objConfigHelper.loadDynamicObject(new QFilter[]{new QFilter("labelobjectid", "=", lblObjId)});
    }

    /**
     * 是否有标签关联了这些对象
     */
    public static boolean isLblRel(List<Long> lblObjIds) {
        // True as soon as any one of the given object IDs has a label relation; which one is not
        // reported.
        return objectRelHelper.isExists(new QFilter[]{new QFilter("labelobject", "in", lblObjIds)});
    }

    /**
     * 是否有打标签策略用到这些对象
     */
    public static boolean getLblStrategy(List<Long> lblObjIds) {
        // Answers only whether a matching strategy row exists, as isLblRel does; no strategy is
        // returned.
        return strategyHelper.isExists(new QFilter[]{new QFilter("labelobject", "in", lblObjIds)});
    }

    /**
     * 是否有标签场景用到该对象
     */
    public static boolean getLblScene(Long lblObjId) {
        // Checks a single object ID, unlike the two list-based checks above.
        return sceneHelper.isExists(new QFilter[]{new QFilter("labelobject", "=", lblObjId)});
    }
}
