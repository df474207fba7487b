// Stand-in for the HR base platform's dimension value with its "contains sub" flag.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Objects;

public class DimValueSubInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;
    private boolean containSub;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isContainSub() {
        return containSub;
    }

    public void setContainSub(boolean containSub) {
        this.containSub = containSub;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimValueSubInfo)) {
            return false;
        }
        DimValueSubInfo other = (DimValueSubInfo) o;
        return containSub == other.containSub && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, containSub);
    }
}
