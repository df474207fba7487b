// Stand-in for the HR base platform's join condition row: left field, operator, right field or value.
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjConditionRow {
    private final String leftField;
    private final String right;
    private boolean rightFieldItem;
    private String compareOp;
    private String logicOp;

    public HRComplexObjConditionRow(String leftField, String right) {
        this.leftField = leftField;
        this.right = right;
    }

    public String getLeftField() {
        return leftField;
    }

    public String getRight() {
        return right;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }

    @Override
    public String toString() {
        return leftField + " " + compareOp + " " + right;
    }
}
