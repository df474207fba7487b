// Stand-in for the platform's drop-down list field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }
}
