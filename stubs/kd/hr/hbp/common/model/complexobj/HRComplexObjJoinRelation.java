// Stand-in for the HR base platform's join of one entity to another in a complex object.
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

public class HRComplexObjJoinRelation {
    private final String entityNumber;
    private final String entityAlias;
    private final String joinEntityNumber;
    private final String joinEntityAlias;
    private final String joinType;
    private List<HRComplexObjConditionRow> condition = new ArrayList<>();

    public HRComplexObjJoinRelation(String entityNumber, String entityAlias, String joinEntityNumber,
        String joinEntityAlias, String joinType) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.joinEntityNumber = joinEntityNumber;
        this.joinEntityAlias = joinEntityAlias;
        this.joinType = joinType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return joinType + " join " + joinEntityNumber + " " + joinEntityAlias + " on " + condition;
    }
}
