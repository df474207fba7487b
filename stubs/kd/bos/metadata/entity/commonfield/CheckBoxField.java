// Stand-in for the platform's design metadata of a check box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {
    private static final long serialVersionUID = 1L;

    public void setShowStyle(int showStyle) {
        props.put("showStyle", showStyle);
    }

    public void setDefValue(boolean defValue) {
        props.put("defValue", defValue);
    }
}
