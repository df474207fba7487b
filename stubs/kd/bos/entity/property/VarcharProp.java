// Stand-in for the platform's text field property.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
