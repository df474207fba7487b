// Stand-in for the platform's scalar property contract.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    /** Sets the value on an object without change tracking. */
    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }
}
