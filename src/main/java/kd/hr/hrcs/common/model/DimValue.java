/*
 * Serializable value of one dimension within a role's or user's data range. It holds either a
 * single value or the all-values marker, flags for including subordinates, and the organisation
 * options of an organisation dimension. Equality and hashing use only the value and its flags, so
 * collections of DimValue treat entries that differ only in organisation options as duplicates.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value of a dimension in a role's or user's data range: one value (or all values), with or
 * without its subordinates, and the organisation options of an organisation dimension.
 */
public class DimValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When true, this entry covers every value of the dimension, and dimVal may stay null.
     */
    private boolean all;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    /** Placeholder that stands for an empty intersection of values. */
    private boolean empty;
    private Long otClassify;
    private Long selfOtClassify;
    private Long structProjectId;

    public DimValue() {
    }

    /**
     * Sets only the all flag; dimVal stays null and every other flag stays false.
     */
    public DimValue(boolean all) {
        this.all = all;
    }

    /**
     * Leaves adminContainsSub false and the organisation option fields null. dimVal and empty have
     * no setters, so the constructor used fixes them.
     */
    public DimValue(boolean all, String dimVal, boolean containsSub, boolean empty) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.empty = empty;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getDimVal() {
        return dimVal;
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

    public boolean isEmpty() {
        return empty;
    }

    public Long getOtClassify() {
        return otClassify;
    }

    public void setOtClassify(Long otClassify) {
        this.otClassify = otClassify;
    }

    public Long getSelfOtClassify() {
        return selfOtClassify;
    }

    public void setSelfOtClassify(Long selfOtClassify) {
        this.selfOtClassify = selfOtClassify;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of any subclass never equals a plain DimValue.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DimValue other = (DimValue) o;
        // otClassify, selfOtClassify and structProjectId are left out. Two values "5", with the
        // same flags but otClassify 1010 and 1020, are equal, and a HashSet keeps only one.
        // Objects.equals lets two null dimVal values match.
        return all == other.all && containsSub == other.containsSub && adminContainsSub == other.adminContainsSub
            && empty == other.empty && Objects.equals(dimVal, other.dimVal);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal objects in the same
        // hash bucket.
        return Objects.hash(all, dimVal, containsSub, adminContainsSub, empty);
    }

    @Override
    public String toString() {
        // Leaves out empty and selfOtClassify, so two strings can look alike for objects that are
        // not equal.
        return "DimValue{all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", adminContainsSub="
            + adminContainsSub + ", otClassify=" + otClassify + ", structProjectId=" + structProjectId + "}";
    }
}
