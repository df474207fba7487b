// Stand-in for the HR base platform's chained condition: conditions joined with and/or, read by getValue.
package kd.hr.hbp.common.util;

import java.util.function.Supplier;

public class Conditional {
    private boolean value;

    private Conditional(boolean value) {
        this.value = value;
    }

    public static Conditional getNew(Supplier<Boolean> condition) {
        return new Conditional(Boolean.TRUE.equals(condition.get()));
    }

    /** The next condition is asked only while the chain still holds. */
    public Conditional and(Supplier<Boolean> condition) {
        value = value && Boolean.TRUE.equals(condition.get());
        return this;
    }

    public boolean getValue() {
        return value;
    }
}
