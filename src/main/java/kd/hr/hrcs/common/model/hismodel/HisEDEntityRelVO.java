/*
 * Describes one join from a left entity to a right entity and the list of conditions that link
 * them. The dependency, row and entity-position ids record where the join was defined. Identity
 * for equals and hashCode rests on the two entity numbers and the condition list alone, so joins
 * taken from different dependency rows collapse together in sets. The condition list is compared
 * with List.equals, which is order-sensitive and uses each condition's own equals.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 实体关联：左实体依赖关联实体（右实体），按条件关联
 */
public class HisEDEntityRelVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String relId;

    private String edId;

    private String row;

    /** 左实体在依赖关系中的ID */
    private String edEntityId;

    private String leftEntityNum;

    private String leftEntityName;

    /** 关联实体在依赖关系中的ID */
    private String edJoinEntityId;

    private String rightEntityNum;

    private String rightEntityName;

    /**
     * Null until set; equals treats two null lists as equal but a null list and an empty list as
     * different.
     */
    private List<HisEDEntityConditionVO> conditionList;

    public String getRelId() {
        return relId;
    }

    public void setRelId(String relId) {
        this.relId = relId;
    }

    public String getEdId() {
        return edId;
    }

    public void setEdId(String edId) {
        this.edId = edId;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getEdEntityId() {
        return edEntityId;
    }

    public void setEdEntityId(String edEntityId) {
        this.edEntityId = edEntityId;
    }

    public String getLeftEntityNum() {
        return leftEntityNum;
    }

    public void setLeftEntityNum(String leftEntityNum) {
        this.leftEntityNum = leftEntityNum;
    }

    public String getLeftEntityName() {
        return leftEntityName;
    }

    public void setLeftEntityName(String leftEntityName) {
        this.leftEntityName = leftEntityName;
    }

    public String getEdJoinEntityId() {
        return edJoinEntityId;
    }

    public void setEdJoinEntityId(String edJoinEntityId) {
        this.edJoinEntityId = edJoinEntityId;
    }

    public String getRightEntityNum() {
        return rightEntityNum;
    }

    public void setRightEntityNum(String rightEntityNum) {
        this.rightEntityNum = rightEntityNum;
    }

    public String getRightEntityName() {
        return rightEntityName;
    }

    public void setRightEntityName(String rightEntityName) {
        this.rightEntityName = rightEntityName;
    }

    public List<HisEDEntityConditionVO> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<HisEDEntityConditionVO> conditionList) {
        this.conditionList = conditionList;
    }

    /**
     * 同一关联：左实体、关联实体及关联条件相同（不论出自哪一行依赖）
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HisEDEntityRelVO)) {
            return false;
        }
        // Condition order matters: the same conditions in a different order make two joins
        // unequal, while differing relId, edId, row or names do not.
        HisEDEntityRelVO that = (HisEDEntityRelVO) o;
        return Objects.equals(leftEntityNum, that.leftEntityNum) && Objects.equals(rightEntityNum, that.rightEntityNum)
                && Objects.equals(conditionList, that.conditionList);
    }

    @Override
    public int hashCode() {
        // Objects.hash calls the list's hashCode, which combines each condition's hash in order,
        // matching the order-sensitive equals. Changing the list or its conditions after the join
        // is put into a hash set leaves the entry misplaced.
        return Objects.hash(leftEntityNum, rightEntityNum, conditionList);
    }
}
