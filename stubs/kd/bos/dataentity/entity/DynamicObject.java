// Stand-in for the platform's dynamic entity object: property values kept by name, with
// references as nested objects and entries as collections. "a.b" reads through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set(type.getPrimaryKeyName(), pk);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names that hold a value, in the order they were first set. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get(key(type.getPrimaryKeyName()));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && rest.equalsIgnoreCase("id")) {
                return head;
            }
            return null;
        }
        if (k.endsWith("_id") && k.length() > 3) {
            Object ref = values.get(k.substring(0, k.length() - 3));
            if (ref != null) {
                return Values.plain(ref);
            }
        }
        if (type.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        // A name the type does not know gives null in this stub, whereas the platform's object
        // throws for a property missing from its type.
        return null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.learnProperty(name, value);
        Object stored = property instanceof DynamicProperty ? ((DynamicProperty) property).convert(value) : value;
        if (stored instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) stored;
            rows.setParent(this);
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(key(name), stored);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof Date || value instanceof BigDecimal) {
            return Values.toText(value);
        }
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    /** A stored localized text (an OrmLocaleValue, as the platform keeps multi-language fields). */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof OrmLocaleValue) {
            return (LocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof LocaleString) {
            text.putAll((LocaleString) value);
            if (values.containsKey(key(name))) {
                values.put(key(name), text);
            }
            return text;
        }
        text.setLocaleValue(value == null ? null : value.toString());
        return text;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (Values.isEmpty(value)) {
            return null;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(key(name));
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') > 0) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.itemTypeOf(name), this);
        values.put(key(name), rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
