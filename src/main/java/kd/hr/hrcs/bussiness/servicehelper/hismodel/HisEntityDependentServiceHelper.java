/*
 * Reads the entity rows and entity relation rows of history entity dependencies, each with a fixed
 * field list. Either form takes any filters, or limits the rows to one dependency through an ed.id
 * condition. The entity names come from the HisEntityDependentConstants interface that the class
 * implements.
 */
package kd.hr.hrcs.bussiness.servicehelper.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;

/**
 * 历史实体依赖数据服务
 */
public class HisEntityDependentServiceHelper implements HisEntityDependentConstants {

    private static final String SELECT_ENTITY = "id,ed,row,index,entity";

    private static final String SELECT_ENTITY_REL = "id,ed,edentity,edjoinentity,entryentity";

    private HisEntityDependentServiceHelper() {
    }

    /**
     * 依赖关系中的实体
     */
    public static DynamicObject[] getEntities(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_HIS_ED_ENTITY).query(SELECT_ENTITY, filters);
    }

    /**
     * 一个依赖关系的实体
     */
    public static DynamicObject[] getEntities(long edId) {
        // Builds the single ed.id filter and reuses the filter overload, so the field list stays
        // defined in one place.
        return getEntities(new QFilter[]{new QFilter("ed.id", "=", edId)});
    }

    /**
     * 实体关联（含关联条件）
     */
    public static DynamicObject[] getEntityRel(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY_HIS_ED_ENTITY_REL).query(SELECT_ENTITY_REL, filters);
    }

    /**
     * 一个依赖关系的实体关联
     */
    public static DynamicObject[] getEntityRel(long edId) {
        return getEntityRel(new QFilter[]{new QFilter("ed.id", "=", edId)});
    }
}
