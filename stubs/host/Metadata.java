// Host stand-in part: entity types. A type comes from metadata/<entity>.json on the class path
// ({"fields": {"name": "text|long|int|bool|date|decimal|combo|basedata:E|mulbasedata:E",
// "entry": {...fields of the entry...}}}); an entity without a file gets an open type that learns
// its properties from the rows and values it is given.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> TABLES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static MainEntityType type(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = new MainEntityType(entityName);
            TYPES.put(entityName, type);
            JSONObject file = readFile(entityName);
            if (file != null) {
                type.setAppId(file.getString("app"));
                if (file.getString("table") != null) {
                    TABLES.put(entityName, file.getString("table"));
                }
                addFields(type, file.getJSONObject("fields"));
            }
        }
        return type;
    }

    /** The database table a metadata file names for the entity ("table"), or null. */
    public static String table(String entityName) {
        type(entityName);
        return TABLES.get(entityName);
    }

    public static boolean hasFile(String entityName) {
        return Metadata.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    public static void reset() {
        TYPES.clear();
    }

    private static JSONObject readFile(String entityName) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityName, e);
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                addFields(entryType, (JSONObject) spec);
                type.addProperty(new EntryProp(name, entryType));
                continue;
            }
            String kind = String.valueOf(spec);
            if (kind.startsWith("basedata:")) {
                type.addProperty(new BasedataProp(name, kind.substring("basedata:".length())));
            } else if (kind.startsWith("mulbasedata:")) {
                type.addProperty(new MulBasedataProp(name, kind.substring("mulbasedata:".length())));
            } else {
                type.addProperty(field(name, kind));
            }
        }
    }

    private static DynamicProperty field(String name, String kind) {
        FieldProp prop = Fields.create(kind, name);
        prop.setPropertyType(Fields.javaType(kind));
        return prop;
    }
}
