/*
 * Holds the field control outcome of one user role relation: the role, the organisations and
 * business functions it covers, and the fields it makes unreadable or read-only. It only stores
 * data, and every collection is held by reference as given.
 */
package kd.hr.hrcs.common.model;

import java.util.List;
import java.util.Set;

/**
 * The field rule of one user role relation: its role, the organisations it covers and the fields it hides or locks.
 */
public class FieldControlRuleModel {

    /**
     * A primitive long, so an unset relation id reads as 0 rather than null.
     */
    private long userRoleRealtId;
    private String roleId;
    private List<Long> buList;
    private Set<Long> bucafuncIdSet;
    /**
     * Defaults to false when not set.
     */
    private boolean customenable;
    /**
     * A boxed Boolean can also be null. Unboxing it in a boolean context, such as an if test,
     * throws NullPointerException, so callers must check for null first.
     */
    private Boolean isintersection;
    /**
     * Null until set; an empty set and a null set are different states for callers.
     */
    private Set<String> canNotReadFields;
    private Set<String> canNotWriteFields;

    public long getUserRoleRealtId() {
        return userRoleRealtId;
    }

    public void setUserRoleRealtId(long userRoleRealtId) {
        this.userRoleRealtId = userRoleRealtId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<Long> getBuList() {
        return buList;
    }

    public void setBuList(List<Long> buList) {
        this.buList = buList;
    }

    public Set<Long> getBucafuncIdSet() {
        return bucafuncIdSet;
    }

    public void setBucafuncIdSet(Set<Long> bucafuncIdSet) {
        this.bucafuncIdSet = bucafuncIdSet;
    }

    /**
     * Uses the get prefix for a primitive boolean, which JavaBeans introspection reports as the
     * property customenable.
     */
    public boolean getCustomenable() {
        return customenable;
    }

    public void setCustomenable(boolean customenable) {
        this.customenable = customenable;
    }

    public Boolean getIsintersection() {
        return isintersection;
    }

    public void setIsintersection(Boolean isintersection) {
        this.isintersection = isintersection;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }
}
