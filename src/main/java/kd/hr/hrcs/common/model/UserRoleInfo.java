package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * A user's role relation: the role, whether the user's own data range is enabled and how it combines with the role's.
 */
public class UserRoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long relatId;
    private String roleId;
    private Long userId;
    private Boolean customenable;
    private String intersection;

    /**
     * Leaves everything null, so both intersection checks give false.
     */
    public UserRoleInfo() {
    }

    public UserRoleInfo(Long relatId, String roleId, Boolean customenable) {
        this.relatId = relatId;
        this.roleId = roleId;
        this.customenable = customenable;
    }

    public UserRoleInfo(Long relatId, String roleId, Long userId, Boolean customenable) {
        this(relatId, roleId, customenable);
        this.userId = userId;
    }

    /** The role's data ranges intersect with the user's own ("1" data and fields, "2" data only). */
    public boolean isDataIntersection() {
        // "1" is the only value both checks accept. "2" turns on the data check alone, and any
        // other value, null included, turns off both.
        return "1".equals(intersection) || "2".equals(intersection);
    }

    /** The role's field rules intersect with the user's own ("1" data and fields). */
    public boolean isFieldIntersection() {
        return "1".equals(intersection);
    }

    public Long getRelatId() {
        return relatId;
    }

    public void setRelatId(Long relatId) {
        this.relatId = relatId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Returned as stored and may be null, so unboxing it needs a null check.
     */
    public Boolean getCustomenable() {
        return customenable;
    }

    public void setCustomenable(Boolean customenable) {
        this.customenable = customenable;
    }

    /**
     * There is no getter; intersection is read only through the two checks and toString.
     */
    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }

    @Override
    public String toString() {
        return "UserRoleInfo{relatId=" + relatId + ", roleId=" + roleId + ", userId=" + userId + ", customenable="
            + customenable + ", intersection=" + intersection + "}";
    }
}
