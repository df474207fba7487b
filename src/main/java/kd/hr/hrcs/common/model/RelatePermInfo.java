/*
 * Holds one permission item in one of two shapes. The four-argument constructor fills the role and
 * leaves the three main-item fields null. The six-argument constructor fills the main item and
 * leaves role null. Only permId can change after construction. equals and hashCode compare all
 * seven fields, so instances of the two shapes are equal only when the fields each one leaves null
 * are also null in the other.
 */
package kd.hr.hrcs.common.model;

import java.util.Objects;

/**
 * A permission item of an entity that goes with a main permission item (the "m" fields) of
 * another entity, or a permission item that a role holds.
 */
public class RelatePermInfo {

    private String entityNum;
    private String appId;
    private String permId;
    private String role;
    private String mEntityNum;
    private String mAppId;
    private String mPermId;

    public RelatePermInfo(String entityNum, String appId, String permId, String role) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.role = role;
    }

    public RelatePermInfo(String entityNum, String appId, String permId, String mEntityNum, String mAppId, String mPermId) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.mEntityNum = mEntityNum;
        this.mAppId = mAppId;
        this.mPermId = mPermId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermId() {
        return permId;
    }

    /**
     * Changing permId changes equals and hashCode, so do it before the object is put into a
     * hash-based set or map.
     */
    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getRole() {
        return role;
    }

    public String getmEntityNum() {
        return mEntityNum;
    }

    public String getmAppId() {
        return mAppId;
    }

    public String getmPermId() {
        return mPermId;
    }

    /**
     * getClass is compared rather than instanceof, so a subclass instance is never equal to a
     * plain RelatePermInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RelatePermInfo other = (RelatePermInfo) o;
        return Objects.equals(entityNum, other.entityNum) && Objects.equals(appId, other.appId)
            && Objects.equals(permId, other.permId) && Objects.equals(role, other.role)
            && Objects.equals(mEntityNum, other.mEntityNum) && Objects.equals(mAppId, other.mAppId)
            && Objects.equals(mPermId, other.mPermId);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares; fields left null by either
        // constructor hash as zero through Objects.hash.
        return Objects.hash(entityNum, appId, permId, role, mEntityNum, mAppId, mPermId);
    }
}
