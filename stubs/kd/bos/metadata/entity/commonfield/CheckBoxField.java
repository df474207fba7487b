// Stand-in for the platform's check box field metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
    private static final long serialVersionUID = 1L;

    public void setShowStyle(int showStyle) {
        props.put("showStyle", showStyle);
    }

    public void setDefValue(boolean defValue) {
        props.put("defValue", defValue);
    }
}
