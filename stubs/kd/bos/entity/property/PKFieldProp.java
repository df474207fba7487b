// Stand-in for the platform's primary key field property.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
    }

    public PKFieldProp(String name) {
        super(name);
    }
}
