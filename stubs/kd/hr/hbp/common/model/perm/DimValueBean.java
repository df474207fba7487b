// Stand-in for the HR base platform's dimension value of a role or user dimension group.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimValueBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean all;
    private final String dimVal;
    private final boolean containsSub;
    private final boolean adminContainsSub;
    private final long otClassifyId;

    public DimValueBean(boolean all, String dimVal, boolean containsSub, boolean adminContainsSub, long otClassifyId) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.adminContainsSub = adminContainsSub;
        this.otClassifyId = otClassifyId;
    }

    public boolean isAll() {
        return all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public long getOtClassifyId() {
        return otClassifyId;
    }
}
