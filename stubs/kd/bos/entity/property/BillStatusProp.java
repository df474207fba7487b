// Stand-in for the platform's bill status field property.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }
}
