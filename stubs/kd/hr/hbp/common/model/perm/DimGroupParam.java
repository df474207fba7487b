// Stand-in for the HR base platform's dimension group of a role assignment: dimension id to its values.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DimGroupParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<Long, List<DimValueParam>> dimValuesMap = new java.util.HashMap<>();

    public Map<Long, List<DimValueParam>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValueParam>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }
}
