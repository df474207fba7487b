// Stand-in for the platform's integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name);
    }

    /** Integer fields hold Integer values. */
    @Override
    public Object convert(Object value) {
        if (value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Integer.valueOf(((String) value).trim());
        }
        return value;
    }
}
