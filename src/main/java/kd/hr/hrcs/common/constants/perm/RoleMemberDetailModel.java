/*
 * One member assignment of a role: the permission file it refers to and the period the assignment
 * is valid. The two Date fields are mutable objects held by reference.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.Date;

/**
 * A member of a role: a permission file and the validity of the assignment.
 */
public class RoleMemberDetailModel {

    private Long permFileId;
    /**
     * The setters store the given Date instance, so mutating that Date afterwards moves the
     * validity bound of this model too.
     */
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    private Long relationId;

    public RoleMemberDetailModel() {
    }

    /**
     * This constructor is the only place that sets customEnable and relationId.
     */
    public RoleMemberDetailModel(Long permFileId, Date validStart, Date validEnd, String customEnable, Long relationId) {
        this.permFileId = permFileId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customEnable = customEnable;
        this.relationId = relationId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }
}
