/*
 * A plain holder with no equals or hashCode of its own, so two instances match only by identity;
 * every field starts null and is filled by setters.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.io.Serializable;

/**
 * 依赖关系中的一个实体，及其依赖的上一实体的关联
 */
public class HisEDEntityVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String edId;

    /** 实体在依赖关系中的ID */
    private String edEntityId;

    private String entity;

    private String entityNum;

    private String entityName;

    private String row;

    /**
     * Null until setEdEntityRel is called, so readers must check it before reaching the join's
     * entities or conditions; the join object is held by reference.
     */
    private HisEDEntityRelVO edEntityRel;

    public String getEdId() {
        return edId;
    }

    public void setEdId(String edId) {
        this.edId = edId;
    }

    public String getEdEntityId() {
        return edEntityId;
    }

    public void setEdEntityId(String edEntityId) {
        this.edEntityId = edEntityId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public HisEDEntityRelVO getEdEntityRel() {
        return edEntityRel;
    }

    public void setEdEntityRel(HisEDEntityRelVO edEntityRel) {
        this.edEntityRel = edEntityRel;
    }
}
