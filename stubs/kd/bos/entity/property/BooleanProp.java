// Stand-in for the platform's check box field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }
}
