// Host stand-in part: entities that the platform maps onto another entity's table. A metadata
// file may say {"entryOf": "E.entry", "names": {"viewField": "entryField"}}: the entity's rows are
// then the entry rows of E (id = entry row id, "parent" = E's row id, each view field read from
// the entry field it is named after, or from the entry field of the same name), and saving such a
// row writes its values back into that entry row. {"sameAs": "E"} reads the rows of E as they are.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Views {
    private static final Map<String, Optional<View>> VIEWS = new ConcurrentHashMap<>();

    private Views() {
    }

    private static final class View {
        String sameAs;
        String base;
        String entry;
        final Map<String, String> names = new LinkedHashMap<>();

        String entryName(String viewName) {
            return names.getOrDefault(viewName.toLowerCase(Locale.ROOT), viewName.toLowerCase(Locale.ROOT));
        }
    }

    public static boolean isView(String entity) {
        return entity != null && view(entity) != null;
    }

    private static View view(String entity) {
        return VIEWS.computeIfAbsent(entity, Views::read).orElse(null);
    }

    private static Optional<View> read(String entity) {
        try (InputStream in = Views.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            JSONObject file = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            if (file.containsKey("sameAs")) {
                View view = new View();
                view.sameAs = file.getString("sameAs");
                return Optional.of(view);
            }
            if (!file.containsKey("entryOf")) {
                return Optional.empty();
            }
            View view = new View();
            String[] of = file.getString("entryOf").split("\\.");
            view.base = of[0];
            view.entry = of[1].toLowerCase(Locale.ROOT);
            JSONObject names = file.getJSONObject("names");
            if (names != null) {
                names.forEach((k, v) -> view.names.put(k.toLowerCase(Locale.ROOT), String.valueOf(v).toLowerCase(Locale.ROOT)));
            }
            return Optional.of(view);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entity, e);
        }
    }

    /** The rows of a view entity, made from the stored rows of the entity it is a view of. */
    public static List<DynamicObject> rows(String entity) {
        View view = view(entity);
        if (view.sameAs != null) {
            return Store.rows(view.sameAs);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject header : Store.rows(view.base)) {
            Object entries = header.values().get(view.entry);
            if (!(entries instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : (DynamicObjectCollection) entries) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", entry.getPkValue());
                row.set("parent", header.getPkValue());
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
                    String name = property.getName().toLowerCase(Locale.ROOT);
                    Object value = entry.values().get(view.entryName(name));
                    if (!"id".equals(name) && !"parent".equals(name) && value != null) {
                        row.set(name, value);
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Writes a view row's values back into the entry row it was made from. */
    public static DynamicObject save(DynamicObject object) {
        View view = view(object.getDataEntityType().getName());
        if (view.sameAs != null) {
            throw new UnsupportedOperationException("the stand-in host reads " + object.getDataEntityType().getName() + " only");
        }
        Object pk = object.getPkValue();
        for (DynamicObject stored : Store.rows(view.base)) {
            Object entries = stored.values().get(view.entry);
            if (!(entries instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject storedEntry : (DynamicObjectCollection) entries) {
                if (Values.same(storedEntry.getPkValue(), pk)) {
                    DynamicObject header = Store.findById(view.base, stored.getPkValue());
                    for (DynamicObject entry : header.getDynamicObjectCollection(view.entry)) {
                        if (Values.same(entry.getPkValue(), pk)) {
                            object.values().forEach((name, value) -> {
                                if (!"id".equals(name) && !"parent".equals(name)) {
                                    entry.set(view.entryName(name), value);
                                }
                            });
                        }
                    }
                    Store.save(header);
                    object.getDataEntityState().setFromDatabase(true);
                    return object;
                }
            }
        }
        throw new IllegalStateException("no entry row " + pk + " of " + view.base + " to save " + object.getDataEntityType().getName());
    }
}
