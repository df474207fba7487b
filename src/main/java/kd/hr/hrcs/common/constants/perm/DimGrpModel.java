/*
 * Serializable holder for one dimension group of a role's data permission: a group key, a position
 * and the group's dimensions. It only stores what callers set and adds no logic of its own.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * A dimension group of a role's data permission: its dimensions by number.
 */
public class DimGrpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimGroup;
    private int seq;
    /**
     * A TreeMap iterates its keys in ascending string order, not by each dimension's seq, so "10"
     * comes before "9". The map stays null until it is set.
     */
    private TreeMap<String, DimModel> dimMap;

    public String getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(String dimGroup) {
        this.dimGroup = dimGroup;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }
}
