/*
 * Holds one dimension cell of a role dimension row; DimInitModel keeps these in its dimCheckedMap,
 * keyed by a string.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * One dimension column of a role dimension row: the dimension and whether the role checks it.
 */
public class DimInitCheckedBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimName;
    private Integer colNum;
    /**
     * Boxed, so getCheck returns null until setCheck is called; setCheck takes a primitive and so
     * never stores null.
     */
    private Boolean check;

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public void setColNum(Integer colNum) {
        this.colNum = colNum;
    }

    public Boolean getCheck() {
        return check;
    }
}
