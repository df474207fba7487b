// Stand-in for the platform's permission control of an entity: whether functions are controlled,
// the control dimension and the field that holds it (metadata file key "permission").
package kd.bos.entity;

import java.io.Serializable;

public class PermissionControlType implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean controlFunction;
    private String dimension;
    private String dataDimensionField;

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}
