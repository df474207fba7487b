// Stand-in for the platform's change of one field value: row, old value, new value.
package kd.bos.entity.datamodel.events;

import java.io.Serializable;

public class ChangeData implements Serializable {
    private static final long serialVersionUID = 1L;
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeData() {
    }

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
