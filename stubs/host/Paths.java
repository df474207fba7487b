// Host stand-in part: reads property paths ("entry.ref.id") on stored rows for the in-memory
// filters, selections and sorting of the stand-in data layer.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Paths {
    private Paths() {
    }

    /**
     * The values a path reaches from a row. A collection on the way gives the values of each of its
     * rows, unless the binding names the one row of it to read.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        if (row.values().containsKey(path.toLowerCase(Locale.ROOT))) {
            out.add(row.values().get(path.toLowerCase(Locale.ROOT)));
            return out;
        }
        String[] segments = path.split("\\.");
        if (segments.length > 1 && segments[0].equals(row.getDynamicObjectType().getName()) && row.get(segments[0]) == null) {
            // a path may name its own entity first ("hrpi_employee.age" on hrpi_employee)
            path = path.substring(segments[0].length() + 1);
        }
        walk(row, qualify(row, path).split("\\."), 0, "", binding, out);
        return out;
    }

    /**
     * The platform lets filters and selections name a field of an entry without its entry
     * ("permitem.number" for "entry.permitem.number"): such a path gets the entry put in front.
     */
    public static String qualify(DynamicObject row, String path) {
        String first = path.split("\\.")[0];
        if (row.values().containsKey(first.toLowerCase(Locale.ROOT)) || row.getDynamicObjectType().getProperty(first) != null) {
            return path;
        }
        for (Map.Entry<String, Object> value : row.values().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty(first) != null) {
                    return value.getKey() + "." + path;
                }
            }
        }
        return path;
    }

    private static void walk(DynamicObject current, String[] segments, int i, String prefix,
        Map<String, DynamicObject> binding, List<Object> out) {
        String segment = segments[i];
        Object value = current.get(segment);
        String path = prefix.isEmpty() ? segment : prefix + "." + segment;
        if (i == segments.length - 1) {
            if (value == null && segment.endsWith("_id")) {
                // "ref_id": the primary key of the reference "ref"
                value = Values.plain(current.values().get(segment.substring(0, segment.length() - 3).toLowerCase(Locale.ROOT)));
            }
            if (value != null) {
                out.add(value);
            }
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            if (binding != null && binding.containsKey(path)) {
                DynamicObject bound = binding.get(path);
                if (bound != null) {
                    walk(bound, segments, i + 1, path, binding, out);
                }
                return;
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                walk(row, segments, i + 1, path, binding, out);
            }
        } else if (value instanceof DynamicObject) {
            walk((DynamicObject) value, segments, i + 1, path, binding, out);
        } else if (value != null && i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1])) {
            out.add(value);
        }
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> binding) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(p -> values(row, p, binding))) {
                return false;
            }
        }
        return true;
    }

    /** One binding per combination of rows of the collections that the paths go through. */
    public static List<Map<String, DynamicObject>> expand(DynamicObject row, List<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            collectPrefixes(row, qualify(row, path).split("\\."), 0, "", prefixes);
        }
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        List<String> ordered = new ArrayList<>(prefixes);
        ordered.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        for (String prefix : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                List<DynamicObject> rows = rowsAt(row, prefix, binding);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(prefix, null);
                    next.add(copy);
                }
                for (DynamicObject entryRow : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(prefix, entryRow);
                    next.add(copy);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private static void collectPrefixes(DynamicObject current, String[] segments, int i, String prefix, Set<String> out) {
        if (current == null || i >= segments.length - 1) {
            return;
        }
        Object value = current.values().get(segments[i].toLowerCase(Locale.ROOT));
        String path = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
        if (value instanceof DynamicObjectCollection) {
            out.add(path);
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (!rows.isEmpty()) {
                collectPrefixes(rows.get(0), segments, i + 1, path, out);
            }
        }
    }

    private static List<DynamicObject> rowsAt(DynamicObject row, String prefix, Map<String, DynamicObject> binding) {
        int dot = prefix.lastIndexOf('.');
        DynamicObject owner = row;
        if (dot > 0) {
            owner = binding.get(prefix.substring(0, dot));
            if (owner == null) {
                return Collections.emptyList();
            }
        }
        Object value = owner.values().get(prefix.substring(dot + 1).toLowerCase(Locale.ROOT));
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : Collections.emptyList();
    }
}
