// Stand-in for the HR base platform's dimension value given with a user's role assignment.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimValueParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dimVal;
    private boolean all;
    private boolean containsSub;
    private boolean adminContainsSub;
    private Long structProject;

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }
}
