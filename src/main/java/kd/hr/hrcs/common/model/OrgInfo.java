/*
 * Holds one organisation row of a structure. The id, parent, classify and long number are set only
 * through the constructor and have no setters. The history row id, the two dates and the structure
 * project id start null and are filled in later through setters. No method here reads or checks
 * any value, so callers decide what a null means.
 */
package kd.hr.hrcs.common.model;

import java.util.Date;

/**
 * An organisation in a structure: its parent, class and long number, and the history version and dates of the row.
 */
public class OrgInfo {

    private Long id;
    private Long parent;
    private Long otclassify;
    private String longNumber;
    private Long orgTeamHisId;
    private Date bsedTime;
    private Date bsledTime;
    private Long structProjectId;

    /**
     * Leaves orgTeamHisId, bsedTime, bsledTime and structProjectId null; call their setters
     * separately when a row needs them.
     */
    public OrgInfo(Long id, Long parent, Long otclassify, String longNumber) {
        this.id = id;
        this.parent = parent;
        this.otclassify = otclassify;
        this.longNumber = longNumber;
    }

    public Long getId() {
        return id;
    }

    public Long getParent() {
        return parent;
    }

    public Long getOtclassify() {
        return otclassify;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Long getOrgTeamHisId() {
        return orgTeamHisId;
    }

    public void setOrgTeamHisId(Long orgTeamHisId) {
        this.orgTeamHisId = orgTeamHisId;
    }

    public Date getBsedTime() {
        return bsedTime;
    }

    public void setBsedTime(Date bsedTime) {
        this.bsedTime = bsedTime;
    }

    public Date getBsledTime() {
        return bsledTime;
    }

    public void setBsledTime(Date bsledTime) {
        this.bsledTime = bsledTime;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }
}
