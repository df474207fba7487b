/*
 * Holds one join condition between two entity properties; every field starts null and is filled
 * through setters.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体关联条件：左实体属性 与 关联实体属性 的比较
 */
public class HisEDEntityConditionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String conditionId;

    private String leftProp;

    private String compareType;

    private String rightProp;

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }

    /**
     * 同一条件：左属性、比较符、右属性相同
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // conditionId is left out, so two conditions with different ids but the same left
        // property, compare type and right property are equal; instanceof also lets subclass
        // instances compare equal.
        if (!(o instanceof HisEDEntityConditionVO)) {
            return false;
        }
        HisEDEntityConditionVO that = (HisEDEntityConditionVO) o;
        return Objects.equals(leftProp, that.leftProp) && Objects.equals(compareType, that.compareType)
                && Objects.equals(rightProp, that.rightProp);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so a HashSet of conditions collapses duplicates
        // that differ only in conditionId.
        return Objects.hash(leftProp, compareType, rightProp);
    }
}
