// Host stand-in part: entity types. A type comes from <entity>.json in the folder given by the start's
// --metadata option, else from metadata/<entity>.json on the class path
// ({"fields": {"name": "text|mltext|long|int|bool|date|decimal|combo|basedata:E|mulbasedata:E",
// or "combo:value=Name,..." for a combo with its items, "org:<function id>" for an org field,
// "entry": {...fields of the entry...}}}); an entity without a file gets an open type that learns
// its properties from the rows and values it is given. Optional keys: "app", "mainOrg",
// "permission" ({"controlFunction", "dimension", "dataDimensionField"}), "name" (the entity's
// shown name) and "names" ({"field": "shown name"}, for fields and entries).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> ENTRY_TABLES = new ConcurrentHashMap<>();
    /** The folder of metadata files read before the class path (the start's --metadata), or null. */
    private static Path folder;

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
                type.setMainOrg(file.getString("mainOrg"));
                if (file.getJSONObject("permission") != null) {
                    type.setPermissionControlType(file.getJSONObject("permission").toJavaObject(PermissionControlType.class));
                }
                if (file.getString("table") != null) {
                    TABLES.put(entityName, file.getString("table"));
                }
                if (file.getJSONObject("entryTables") != null) {
                    ENTRY_TABLES.put(entityName, file.getJSONObject("entryTables"));
                }
                addFields(type, file.getJSONObject("fields"));
                // "alias": the entity's table name
                type.setAlias(file.getString("alias"));
                addComboItems(type, file.getJSONObject("combos"));
                addNames(type, file.getString("name"), file.getJSONObject("names"));
            }
        }
        return type;
    }

    /** The database table a metadata file names for the entity ("table"), or null. */
    public static String table(String entityName) {
        type(entityName);
        return TABLES.get(entityName);
    }

    /**
     * The database tables a metadata file names for the entity's entries ("entryTables": {"entry":
     * {"table", "columns": {"field": "column"}}}), by entry; empty when it names none.
     */
    public static JSONObject entryTables(String entityName) {
        type(entityName);
        return ENTRY_TABLES.getOrDefault(entityName, new JSONObject());
    }

    public static boolean hasFile(String entityName) {
        return Metadata.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    /** A top-level setting of the entity's metadata file (such as "tpl"), or null. */
    public static String setting(String entityName, String key) {
        JSONObject file = readFile(entityName);
        return file == null ? null : file.getString(key);
    }

    public static void reset() {
        TYPES.clear();
        folder = null;
    }

    /** Reads metadata files from this folder before the class path (null: the class path only). */
    public static void folder(String path) {
        folder = path == null ? null : Paths.get(path);
        TYPES.clear();
    }

    private static JSONObject readFile(String entityName) {
        Path own = folder == null ? null : folder.resolve(entityName + ".json");
        try (InputStream in = own != null && Files.isRegularFile(own) ? Files.newInputStream(own)
            : Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8),
                com.alibaba.fastjson.parser.Feature.OrderedField);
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
            } else if (kind.startsWith("org:")) {
                type.addProperty(new OrgProp(name, kind.substring("org:".length())));
            } else if (kind.startsWith("combo:") || kind.startsWith("mulcombo:")) {
                type.addProperty(comboField(name, kind));
            } else {
                type.addProperty(field(name, kind));
            }
        }
    }

    /** A combo field with its items: "combo:value=Name,value2=Name 2". */
    private static DynamicProperty comboField(String name, String kind) {
        int colon = kind.indexOf(':');
        ComboProp prop = (ComboProp) Fields.create(kind.substring(0, colon), name);
        prop.setPropertyType(String.class);
        for (String item : kind.substring(colon + 1).split(",")) {
            String[] parts = item.split("=", 2);
            if (!parts[0].trim().isEmpty()) {
                prop.getComboItems().add(new ValueMapItem(null, parts[0].trim(),
                    new LocaleString(parts.length > 1 ? parts[1].trim() : parts[0].trim())));
            }
        }
        return prop;
    }

    /** "combos": {"field": {"value": "shown name", ...}} gives the items of drop-down fields. */
    private static void addComboItems(EntityType type, JSONObject combos) {
        if (combos == null) {
            return;
        }
        for (String name : combos.keySet()) {
            if (type.findProperty(name) instanceof ComboProp) {
                java.util.List<ValueMapItem> items = new java.util.ArrayList<>();
                combos.getJSONObject(name).forEach((value, shown) -> items.add(new ValueMapItem(value, new LocaleString(String.valueOf(shown)))));
                ((ComboProp) type.findProperty(name)).setComboItems(items);
            }
        }
    }

    /** "name": the entity's shown name; "names": {"field": "shown name"} for its fields and entries. */
    private static void addNames(EntityType type, String name, JSONObject names) {
        if (name != null) {
            type.setDisplayName(new LocaleString(name));
        }
        if (names == null) {
            return;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : entity.getProperties()) {
                if (names.containsKey(property.getName()) && property instanceof DynamicProperty) {
                    ((DynamicProperty) property).setDisplayName(new LocaleString(names.getString(property.getName())));
                    if (property instanceof EntryProp && ((EntryProp) property).getItemType() instanceof EntityType) {
                        ((EntityType) ((EntryProp) property).getItemType()).setDisplayName(new LocaleString(names.getString(property.getName())));
                    }
                }
            }
        }
    }

    private static DynamicProperty field(String name, String kind) {
        FieldProp prop = Fields.create(kind, name);
        prop.setPropertyType(Fields.javaType(kind));
        return prop;
    }
}
