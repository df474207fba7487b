// Stand-in for the platform's long integer field property.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }
}
