// Stand-in for the HR base platform's supplier of new values for an object's collections.
package kd.hr.hbp.common.function;

@FunctionalInterface
public interface DynCollHandler<T> {
    T handle();
}
