package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * Base of the rows read from the role import sheets: the sheet row the row came from.
 */
public class PermInitBaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until set. Unboxing it before then throws.
     */
    private Integer rowNum;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }
}
