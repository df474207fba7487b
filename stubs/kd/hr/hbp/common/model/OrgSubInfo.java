// Stand-in for the HR base platform's org entry of a permission result: org id, "contains sub" and its place in a structure.
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class OrgSubInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private boolean containsSub;
    private String structNumber;
    private String longStructNumber;
    private Long structProjectId;

    public OrgSubInfo() {
    }

    public OrgSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String structNumber, String longStructNumber) {
        this(orgId, containsSub);
        this.structNumber = structNumber;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public String toString() {
        return "OrgSubInfo{orgId=" + orgId + ", containsSub=" + containsSub + ", longStructNumber=" + longStructNumber + "}";
    }
}
