// Stand-in for the platform's big integer field property.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
    }

    public BigIntProp(String name) {
        super(name);
    }
}
