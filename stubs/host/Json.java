// Host stand-in part: turns the JSON rows of a data file into DynamicObjects, and any result
// (objects, collections, data sets, maps) back into plain JSON for printing.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Json {
    private Json() {
    }

    /** Loads {"entity": [rows...], ...} into the store. */
    public static void loadData(JSONObject data) {
        for (Map.Entry<String, Object> table : data.entrySet()) {
            Store.rows(table.getKey());
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject object = toObject(EntityMetadataCache.getDataEntityType(table.getKey()), (JSONObject) row);
                Store.rows(table.getKey()).add(object);
                Tables.written(object);
            }
        }
    }

    /** One JSON object as a DynamicObject of the type; "$entity" in it names another entity. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObjectType own = json.containsKey("$entity") ? EntityMetadataCache.getDataEntityType(json.getString("$entity")) : type;
        DynamicObject object = new DynamicObject(own);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!e.getKey().startsWith("$")) {
                object.set(e.getKey(), toValue(own, e.getKey(), e.getValue()));
            }
        }
        return object;
    }

    private static Object toValue(DynamicObjectType owner, String name, Object value) {
        IDataEntityProperty property = owner.getProperty(name);
        if (value instanceof JSONObject) {
            DynamicObjectType refType = property instanceof DynamicComplexProperty && ((DynamicComplexProperty) property).getComplexType() != null
                ? ((DynamicComplexProperty) property).getComplexType() : new EntityType(name);
            return toObject(refType, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) property).getItemType(), null);
                for (Object item : array) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    Object ref = item instanceof JSONObject ? toObject(((MulBasedataProp) property).getComplexType(), (JSONObject) item) : scalar(item);
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", Values.plain(row.get("fbasedataid")));
                    rows.add(row);
                }
                return rows;
            }
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(owner.itemTypeOf(name), null);
                for (Object item : array) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) item));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object item : array) {
                list.add(scalar(item));
            }
            return list;
        }
        Object plain = scalar(value);
        if (plain instanceof String && (property instanceof DateTimeProp || Values.relativeDate((String) plain) != null)) {
            return Values.toDate(plain);
        }
        if (plain instanceof String && property instanceof DynamicProperty
            && Long.class.equals(((DynamicProperty) property).getPropertyType()) && ((String) plain).matches("-?\\d+")) {
            return Long.valueOf((String) plain);
        }
        return plain;
    }

    private static Object scalar(Object value) {
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /** A result as plain maps, lists and texts. */
    public static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).values().entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            DataSet dataSet = (DataSet) value;
            String[] names = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String field : names) {
                    map.put(field, toPlain(row.get(field)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (value instanceof ILocaleString || value instanceof kd.bos.orm.query.QFilter) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Date || value instanceof BigDecimal) {
            return Values.toText(value);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof kd.bos.orm.query.QFilter) {
            return value.toString();
        }
        if (value instanceof Enum || value instanceof Class) {
            return value.toString();
        }
        return JSON.parse(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static String print(Object value) {
        return JSON.toJSONString(toPlain(value), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect);
    }
}
