// Host stand-in part: entities kept in a database table as well. An entity whose metadata file
// names a "table" has each saved row written to that table of the H2 database too (column FID
// for the id, F<field> or F<field>ID for each field the table has a column for), and an SQL
// update of that table is read back into the stored rows, so the project's SQL on the table and
// its entity services see the same data. Entry rows are kept so in the tables that "entryTables"
// names ({"entry": {"table", "columns": {"field": "column"}}}: column FENTRYID for the entry row's
// id, FID for its owner's, the field a column holds as above unless "columns" names it), empty
// values included, both ways.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Tables {
    private static final Pattern UPDATE = Pattern.compile("^\\s*update\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private Tables() {
    }

    /** Writes a saved row to its entity's table and its entry rows to their tables, if it has them. */
    public static void written(DynamicObject row) {
        entriesWritten(row);
        String table = Metadata.table(row.getDataEntityType().getName());
        if (table == null || !Database.hasTable(table)) {
            return;
        }
        List<String> columns = columns(table);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("fid", Values.plain(row.getPkValue()));
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object value = Values.plain(e.getValue());
            String column = columns.contains("f" + e.getKey()) ? "f" + e.getKey()
                : columns.contains("f" + e.getKey() + "id") ? "f" + e.getKey() + "id" : null;
            if (column != null && value != null && !"fid".equals(column)) {
                values.put(column, value);
            }
        }
        merge(table, "fid", values);
    }

    private static void merge(String table, String key, Map<String, Object> values) {
        Database.update("merge into " + table + " (" + String.join(",", values.keySet()) + ") key(" + key + ") values ("
            + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
    }

    private static void entriesWritten(DynamicObject row) {
        JSONObject entryTables = Metadata.entryTables(row.getDataEntityType().getName());
        for (String entry : entryTables.keySet()) {
            JSONObject spec = entryTables.getJSONObject(entry);
            Object entryRows = row.values().get(entry);
            if (!(entryRows instanceof DynamicObjectCollection) || !Database.hasTable(spec.getString("table"))) {
                continue;
            }
            List<String> columns = columns(spec.getString("table"));
            for (DynamicObject entryRow : (DynamicObjectCollection) entryRows) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("fentryid", Values.plain(entryRow.getPkValue()));
                values.put("fid", Values.plain(row.getPkValue()));
                for (String column : columns) {
                    String field = entryField(entryRow, column, spec);
                    if (field != null) {
                        values.put(column, Values.plain(entryRow.get(field)));
                    }
                }
                merge(spec.getString("table"), "fentryid", values);
            }
        }
    }

    /** After SQL ran: an update of an entity's table is read back into that entity's rows. */
    public static void changed(String sql) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.find()) {
            return;
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        for (String entity : Store.entities()) {
            entriesChanged(entity, table);
            if (table.equalsIgnoreCase(Metadata.table(entity))) {
                readBack(table, "fid", Store.rows(entity), Tables::field, false);
            }
        }
    }

    private static void entriesChanged(String entity, String table) {
        JSONObject entryTables = Metadata.entryTables(entity);
        for (String entry : entryTables.keySet()) {
            JSONObject spec = entryTables.getJSONObject(entry);
            if (!table.equalsIgnoreCase(spec.getString("table"))) {
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            for (DynamicObject stored : Store.rows(entity)) {
                if (stored.values().get(entry) instanceof DynamicObjectCollection) {
                    entryRows.addAll((DynamicObjectCollection) stored.values().get(entry));
                }
            }
            readBack(table, "fentryid", entryRows, (row, column) -> entryField(row, column, spec), true);
        }
    }

    /**
     * Each row of the table read back into the object whose id its key column holds, column by
     * column (an empty column only where withEmpty is set).
     */
    private static void readBack(String table, String key, List<DynamicObject> objects,
        java.util.function.BiFunction<DynamicObject, String, String> fieldOf, boolean withEmpty) {
        DataSet rows = Database.queryDataSet("select * from " + table, new Object[0]);
        String[] names = rows.getRowMeta().getFieldNames();
        for (Row dbRow : rows) {
            for (DynamicObject object : objects) {
                if (Values.same(object.getPkValue(), dbRow.get(key))) {
                    for (String column : names) {
                        String field = fieldOf.apply(object, column);
                        if (field != null && (dbRow.get(column) != null || withEmpty && object.get(field) != null)) {
                            object.set(field, dbRow.get(column));
                        }
                    }
                }
            }
        }
    }

    /** The entry field a column of an entry table holds. */
    private static String entryField(DynamicObject entryRow, String column, JSONObject spec) {
        JSONObject named = spec.getJSONObject("columns");
        for (String field : named == null ? java.util.Collections.<String>emptySet() : named.keySet()) {
            if (column.equalsIgnoreCase(named.getString(field))) {
                return field;
            }
        }
        return field(entryRow, column);
    }

    private static String field(DynamicObject row, String column) {
        String name = column.toLowerCase(Locale.ROOT).substring(1);
        if ("id".equals(name)) {
            return null;
        }
        if (row.getDynamicObjectType().getProperty(name) != null || row.values().containsKey(name)) {
            return name;
        }
        String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
        return ref != null && (row.getDynamicObjectType().getProperty(ref) != null || row.values().containsKey(ref)) ? ref : null;
    }

    private static List<String> columns(String table) {
        List<String> columns = new ArrayList<>();
        for (Row row : Database.queryDataSet("select column_name from information_schema.columns where upper(table_name) = ?",
            new Object[] {table.toUpperCase(Locale.ROOT)})) {
            columns.add(String.valueOf(row.get("column_name")).toLowerCase(Locale.ROOT));
        }
        return columns;
    }
}
