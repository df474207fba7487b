// Stand-in for the platform's entity property contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
