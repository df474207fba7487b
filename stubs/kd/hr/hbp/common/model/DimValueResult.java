// Stand-in for the HR base platform's dimension-value result: all values, or the set of values a user may see.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DimValueResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean all;
    private Set<String> dimValues;

    public DimValueResult() {
        this(false);
    }

    public DimValueResult(boolean all) {
        this(all, new HashSet<>());
    }

    public DimValueResult(boolean all, Set<String> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Set<String> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Set<String> dimValues) {
        this.dimValues = dimValues;
    }
}
