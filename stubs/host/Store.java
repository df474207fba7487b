// Host stand-in part: the in-memory entity store behind the platform's data service helpers.
// Rows are kept per entity as DynamicObjects; queries evaluate QFilter in memory and hand out
// copies, so a change reaches the store only when it is saved.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        IDS.set(1_000_000L);
        Metadata.reset();
    }

    /** Copies of all rows by entity, for a transaction to put back on rollback. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> table : TABLES.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : table.getValue()) {
                rows.add(copy(row));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    /** Puts the rows of a snapshot back (ids given out since then stay given out). */
    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        for (Map.Entry<String, List<DynamicObject>> table : snapshot.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : table.getValue()) {
                rows.add(copy(row));
            }
            TABLES.put(table.getKey(), rows);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(TABLES.keySet());
    }

    public static synchronized boolean has(String entity) {
        return TABLES.containsKey(entity);
    }

    /** The stored rows of an entity, as they are (not copies). */
    public static synchronized List<DynamicObject> rows(String entity) {
        if (Views.isView(entity)) {
            return Views.rows(entity);
        }
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    // ---------------------------------------------------------------- writing

    /**
     * Saves one object: ids are given to it and its entry rows where missing, a copy is stored. An
     * object that was not read from the store but has the id of a stored row updates only the
     * values set on it, as an update writes only the changed fields.
     */
    public static synchronized DynamicObject save(DynamicObject object) {
        if (Views.isView(object.getDataEntityType().getName())) {
            return Views.save(object);
        }
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        List<DynamicObject> rows = rows(entity);
        DynamicObject copy = unresolve(copy(object));
        Object pk = object.getPkValue();
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).getPkValue(), pk)) {
                if (!object.getDataEntityState().getFromDatabase()) {
                    DynamicObject merged = rows.get(i);
                    merged.values().putAll(copy.values());
                    copy = merged;
                }
                rows.set(i, copy);
                object.getDataEntityState().setFromDatabase(true);
                Tables.written(copy);
                return object;
            }
        }
        rows.add(copy);
        object.getDataEntityState().setFromDatabase(true);
        Tables.written(copy);
        return object;
    }

    private static void assignIds(DynamicObject object) {
        String pkName = object.getDataEntityType().getPrimaryKeyName();
        if (Values.isEmpty(object.getPkValue()) || Values.same(object.getPkValue(), 0)) {
            object.set(pkName, newId());
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDynamicObjectType().getProperty("fbasedataid") == null) {
                        assignIds(row);
                    } else if (Values.isEmpty(row.getPkValue())) {
                        row.set(row.getDataEntityType().getPrimaryKeyName(), newId());
                    }
                }
            }
        }
    }

    /** Forgets an entity and all its rows. */
    public static synchronized void drop(String entity) {
        TABLES.remove(entity);
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> rows = rows(entity);
        int before = rows.size();
        rows.removeIf(row -> Paths.matches(row, filters, null));
        return before - rows.size();
    }

    public static synchronized int deleteByIds(String entity, Iterable<?> ids) {
        List<DynamicObject> rows = rows(entity);
        int before = rows.size();
        for (Object id : ids) {
            rows.removeIf(row -> Values.same(row.getPkValue(), id));
        }
        return before - rows.size();
    }

    // ---------------------------------------------------------------- reading

    /**
     * Whole objects that pass the filters (entry conditions hold when one entry row passes them
     * all, as on the joined rows of a query).
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        // Filters are tested on the rows with their references filled in, so that a condition
        // may go through a reference ("ref.field").
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            DynamicObject copy = resolve(copy(row));
            if (matchesOneRow(copy, filters)) {
                result.add(copy);
            }
        }
        sort(result, orderBy);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject copy : result) {
            if (top >= 0 && copies.size() >= top) {
                break;
            }
            copy.getDataEntityState().setFromDatabase(true);
            copies.add(copy);
        }
        return copies;
    }

    private static boolean matchesOneRow(DynamicObject row, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.properties());
            }
        }
        for (Map<String, DynamicObject> binding : Paths.expand(row, paths)) {
            if (Paths.matches(row, filters, binding)) {
                return true;
            }
        }
        return false;
    }

    public static DynamicObject findById(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (Values.same(row.getPkValue(), pk)) {
                DynamicObject copy = resolve(copy(row));
                copy.getDataEntityState().setFromDatabase(true);
                return copy;
            }
        }
        return null;
    }

    /**
     * Flat rows as a query returns them: one row per entry row when an entry is selected or
     * filtered on, each holding the selected names ("a.b", or the alias after "as").
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        List<String[]> fields = parseSelect(selectFields, entity);
        List<String> paths = new ArrayList<>();
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        List<DynamicObject> owners = new ArrayList<>();
        for (DynamicObject stored : rows(entity)) {
            DynamicObject row = resolve(copy(stored));
            for (Map<String, DynamicObject> binding : Paths.expand(row, paths)) {
                if (Paths.matches(row, filters, binding)) {
                    contexts.add(binding);
                    owners.add(row);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < contexts.size(); i++) {
            order.add(i);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            order.sort(comparator(orderBy, i -> owners.get(i), i -> contexts.get(i), fields));
        }
        DynamicObjectType flatType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (Integer i : order) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(flatType);
            for (String[] field : fields) {
                List<Object> values = Paths.values(owners.get(i), field[0], contexts.get(i));
                flat.set(field[1], values.isEmpty() ? null : Values.plain(values.get(0)));
            }
            result.add(flat);
        }
        return result;
    }

    /** Whether a row passes the filters, by the same rule as find. */
    public static synchronized boolean exists(String entity, QFilter... filters) {
        for (DynamicObject row : rows(entity)) {
            if (matchesOneRow(resolve(copy(row)), filters)) {
                return true;
            }
        }
        return false;
    }

    /** [path, name] of each selected field; "*" or an empty list selects the entity's own fields. */
    public static List<String[]> parseSelect(String selectFields, String entity) {
        List<String[]> fields = new ArrayList<>();
        String text = selectFields == null ? "" : selectFields.trim();
        if (text.isEmpty() || "*".equals(text)) {
            Set<String> names = new LinkedHashSet<>();
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (!(property instanceof DynamicCollectionProperty)) {
                    names.add(property.getName());
                }
            }
            for (String name : names) {
                fields.add(new String[] {name, name});
            }
            return fields;
        }
        for (String part : text.split(",")) {
            String field = part.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] pieces = field.split("(?i)\\s+(as\\s+)?");
            String path = pieces[0].trim();
            String name = pieces.length > 1 ? pieces[1].trim().replace("\"", "") : path;
            fields.add(new String[] {path, name});
        }
        return fields;
    }

    private static <T> Comparator<T> comparator(String orderBy, java.util.function.Function<T, DynamicObject> owner,
        java.util.function.Function<T, Map<String, DynamicObject>> binding, List<String[]> fields) {
        Comparator<T> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] pieces = part.trim().split("\\s+");
            if (pieces[0].isEmpty()) {
                continue;
            }
            String path = pieces[0];
            for (String[] field : fields) {
                if (field[1].equalsIgnoreCase(path)) {
                    path = field[0];
                }
            }
            final String orderPath = path;
            boolean desc = pieces.length > 1 && "desc".equals(pieces[1].toLowerCase(Locale.ROOT));
            Comparator<T> one = (a, b) -> Values.compare(first(owner.apply(a), orderPath, binding.apply(a)),
                first(owner.apply(b), orderPath, binding.apply(b)));
            result = result.thenComparing(desc ? one.reversed() : one);
        }
        return result;
    }

    private static Object first(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        List<Object> values = Paths.values(row, path, binding);
        return values.isEmpty() ? null : values.get(0);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy, r -> r, r -> Collections.emptyMap(), Collections.emptyList()));
        }
    }

    // ---------------------------------------------------------------- copies and references

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            target.values().put(e.getKey(), copyValue(e.getValue(), target));
        }
        return target;
    }

    private static Object copyValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType(), owner);
            for (DynamicObject row : source) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (value instanceof LocaleString) {
            LocaleString text = value instanceof kd.bos.dataentity.entity.OrmLocaleValue
                ? new kd.bos.dataentity.entity.OrmLocaleValue() : new LocaleString();
            text.putAll((LocaleString) value);
            return text;
        }
        return value;
    }

    /** References to rows that the store holds are kept as their ids only, as a table keeps them. */
    private static DynamicObject unresolve(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String key = property.getName().toLowerCase(Locale.ROOT);
            Object value = object.values().get(key);
            if (property instanceof BasedataProp && value instanceof DynamicObject) {
                String target = ((BasedataProp) property).getBaseEntityId();
                DynamicObject ref = (DynamicObject) value;
                if (target != null && TABLES.containsKey(target) && ref.getPkValue() != null) {
                    object.values().put(key, new DynamicObject(ref.getDynamicObjectType(), ref.getPkValue()));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    unresolve(row);
                }
            }
        }
        return object;
    }

    /** References to rows that the store holds are filled with those rows' values. */
    private static DynamicObject resolve(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.values().get(property.getName().toLowerCase(Locale.ROOT));
            if (property instanceof BasedataProp && value instanceof DynamicObject) {
                String target = ((BasedataProp) property).getBaseEntityId();
                Object pk = ((DynamicObject) value).getPkValue();
                if (target != null && TABLES.containsKey(target) && pk != null) {
                    for (DynamicObject row : TABLES.get(target)) {
                        if (Values.same(row.getPkValue(), pk)) {
                            object.values().put(property.getName().toLowerCase(Locale.ROOT), copy(row));
                        }
                    }
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolve(row);
                }
            }
        }
        return object;
    }
}
