// Stand-in for the HR base platform's kinds of reference fields in a complex object.
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {
    BASE_DATA("basedata"), HIS_BASE_DATA("hisbasedata"), ADMIN_ORG("adminorg");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
