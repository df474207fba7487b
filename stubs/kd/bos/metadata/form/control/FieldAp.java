// Stand-in for the platform's field control metadata: the layout of a field and the field it shows.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private static final long serialVersionUID = 1L;
    private Field field;

    public void setLabelDirection(String direction) {
        put("labelDirection", direction);
    }

    public void setFieldStyle(int style) {
        put("fieldStyle", style);
    }

    public void setShowTitle(boolean showTitle) {
        put("showTitle", showTitle);
    }

    public void setF7MultipleSelect(boolean multiple) {
        put("f7MultipleSelect", multiple);
    }

    public void setFireUpdEvt(boolean fire) {
        put("fireUpdEvt", fire);
    }

    public void setFieldTextAlign(String align) {
        put("fieldTextAlign", align);
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.toMap());
        }
        return control;
    }
}
