/*
 * Groups one dependency row's entities in a list whose order the caller sets; with no equals or
 * hashCode defined, instances compare by identity.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.io.Serializable;
import java.util.List;

/**
 * 一行实体依赖：按顺序排列的实体链
 */
public class HisEntityDependentVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String edId;

    private String edName;

    private String row;

    /**
     * Null until set; the list is kept by reference, so later changes the caller makes to it show
     * here.
     */
    private List<HisEDEntityVO> edEntityList;

    public String getEdId() {
        return edId;
    }

    public void setEdId(String edId) {
        this.edId = edId;
    }

    public String getEdName() {
        return edName;
    }

    public void setEdName(String edName) {
        this.edName = edName;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public List<HisEDEntityVO> getEdEntityList() {
        return edEntityList;
    }

    public void setEdEntityList(List<HisEDEntityVO> edEntityList) {
        this.edEntityList = edEntityList;
    }
}
