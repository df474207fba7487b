// Stand-in for the HR base platform's dimension-value result with "contains sub" per value.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DimValueResultWithSub implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean all;
    private Set<DimValueSubInfo> dimValues = new HashSet<>();

    public DimValueResultWithSub() {
    }

    public DimValueResultWithSub(boolean all) {
        this.all = all;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Set<DimValueSubInfo> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Set<DimValueSubInfo> dimValues) {
        this.dimValues = dimValues;
    }
}
