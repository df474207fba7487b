/*
 * Serializable holder for one dimension inside a dimension group: its id, number, limit flag,
 * position and selected values. Every member is a plain getter or setter, and the setters store
 * what they are given as it is.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Map;

/**
 * A dimension of a dimension group: whether it is unlimited ("1") and its values by key.
 */
public class DimModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimId;
    private String dimNumber;
    /**
     * The limit flag is kept as a String, so checks on it compare text rather than a boolean; it
     * is null until set.
     */
    private String limit;
    private int seq;
    /**
     * Outer keys name each selected value and inner maps hold that value's attributes. The setter
     * stores the caller's map itself, so later changes made through either reference are visible
     * through both.
     */
    private Map<String, Map<String, Object>> dimValues;

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
