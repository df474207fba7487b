package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One dimension group of a role or user role: the values of each dimension, by dimension id.
 */
public class DimValueGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each dimension id maps to a list of values.
     */
    private Map<Long, List<DimValue>> dimValuesMap;

    /**
     * The map is kept as given, not copied. Later changes to it show in the group.
     */
    public DimValueGroup(Map<Long, List<DimValue>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public Map<Long, List<DimValue>> getDimValuesMap() {
        return dimValuesMap;
    }
}
