// Stand-in for the HR base platform's control types of a complex-object field.
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("TextField"), COMBO("ComboField"), CHECKBOX("CheckBoxField"), BASEDATA("BasedataField"),
    DATE("DateField"), INTEGER("IntegerField"), DECIMAL("DecimalField");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
