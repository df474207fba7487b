/*
 * Describes one dimension value; the constructors chain so that each longer one calls the next
 * shorter one and sets one more field. For example, new DimValueBean(d, o, "v", true, p) runs the
 * two-argument constructor for dimId and dimVal, then sets otClassifyId, then all, then
 * structProjectId.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A dimension value given to a user or role: the dimension, its value (or all values) and the organisation options.
 */
public class DimValueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    /**
     * No constructor sets dimCode; only setDimCode does.
     */
    private String dimCode;
    private String dimVal;
    /**
     * Primitive, so false unless the five- or four-argument constructor or setAll sets it;
     * otClassifyId and structProjectId stay null when the constructor used does not take them.
     */
    private boolean all;
    private Long otClassifyId;
    private Long structProjectId;

    public DimValueBean() {
    }

    public DimValueBean(Long dimId, String dimVal) {
        this.dimId = dimId;
        this.dimVal = dimVal;
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal) {
        this(dimId, dimVal);
        this.otClassifyId = otClassifyId;
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal, boolean all) {
        this(dimId, otClassifyId, dimVal);
        this.all = all;
    }

    public DimValueBean(Long dimId, Long otClassifyId, String dimVal, boolean all, Long structProjectId) {
        this(dimId, otClassifyId, dimVal, all);
        this.structProjectId = structProjectId;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public void setDimCode(String dimCode) {
        this.dimCode = dimCode;
    }

    public String getDimVal() {
        return dimVal;
    }

    public boolean isAll() {
        return all;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    public void setOtClassifyId(Long otClassifyId) {
        this.otClassifyId = otClassifyId;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }
}
