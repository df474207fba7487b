// Stand-in for the platform's multi-select drop-down list field property.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
    }

    public MulComboProp(String name) {
        super(name);
    }
}
