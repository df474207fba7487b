// Stand-in for the HR base platform's value types of a complex-object field.
package kd.hr.hbp.common.model.complexobj;

import java.util.Locale;

public enum DataTypeEnum {
    STRING("string"), LONG("long"), INTEGER("int"), DECIMAL("decimal"), DATE("date"), BOOLEAN("boolean");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type named by a value type text; an unknown or empty text is a string. */
    public static DataTypeEnum of(String value) {
        if (value != null) {
            String text = value.toLowerCase(Locale.ROOT);
            for (DataTypeEnum type : values()) {
                if (type.value.equals(text) || type.name().toLowerCase(Locale.ROOT).equals(text)) {
                    return type;
                }
            }
        }
        return STRING;
    }
}
