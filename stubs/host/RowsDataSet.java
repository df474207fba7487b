// Host stand-in part: the in-memory data set behind kd.bos.algo.DataSet.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows already read through next() still count in every operation below, and this set stays usable
 * after one. The platform's DataSet can be used only once, which is why it offers copy().
 */
public class RowsDataSet implements DataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private int cursor;

    public RowsDataSet(List<String> names, List<Object[]> rows) {
        this.names = new ArrayList<>(names);
        this.rows = rows;
    }

    public List<String> names() {
        return names;
    }

    public List<Object[]> rows() {
        return rows;
    }

    public int index(String field) {
        String name = field.trim();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("data set has no field " + field + " (fields: " + names + ")");
    }

    @Override
    public RowMeta getRowMeta() {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = typeOf(row[i]);
                    break;
                }
            }
            fields[i] = new Field(names.get(i), type);
        }
        return new RowMeta(fields);
    }

    private static DataType typeOf(Object value) {
        if (value instanceof String) {
            return DataType.StringType;
        }
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Integer) {
            return DataType.IntegerType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (value instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        return value instanceof Date ? DataType.DateType : DataType.AnyType;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet copy() {
        return new RowsDataSet(names, new ArrayList<>(rows));
    }

    @Override
    public DataSet select(String... fields) {
        List<String> selected = new ArrayList<>();
        for (String field : fields) {
            for (String part : field.split(",")) {
                if (!part.trim().isEmpty()) {
                    selected.add(part.trim());
                }
            }
        }
        List<String> newNames = new ArrayList<>();
        List<Integer> sources = new ArrayList<>();
        List<Object> constants = new ArrayList<>();
        for (String field : selected) {
            String[] pieces = field.split("(?i)\\s+as\\s+");
            String source = pieces[0].trim();
            newNames.add(pieces.length > 1 ? pieces[1].trim() : source);
            if (source.startsWith("'") || source.matches("-?\\d+")) {
                sources.add(-1);
                constants.add(source.startsWith("'") ? source.substring(1, source.length() - 1) : Long.valueOf(source));
            } else {
                sources.add(index(source));
                constants.add(null);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] copy = new Object[newNames.size()];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = sources.get(i) < 0 ? constants.get(i) : row[sources.get(i)];
            }
            out.add(copy);
        }
        return new RowsDataSet(newNames, out);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        if (expression == null || expression.trim().isEmpty()) {
            // an empty condition filters nothing out
            return new RowsDataSet(names, new ArrayList<>(rows));
        }
        Expression condition = new Expression(expression, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (condition.test(field -> row[index(field)], this::has)) {
                out.add(row);
            }
        }
        return new RowsDataSet(names, out);
    }

    private boolean has(String field) {
        for (String name : names) {
            if (name.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(Arrays.asList(row))) {
                out.add(row);
            }
        }
        return new RowsDataSet(names, out);
    }

    @Override
    public DataSet union(DataSet other) {
        RowsDataSet that = (RowsDataSet) other;
        List<Object[]> out = new ArrayList<>(rows);
        for (Object[] row : that.rows) {
            Object[] aligned = new Object[names.size()];
            for (int i = 0; i < names.size() && i < row.length; i++) {
                aligned[i] = row[i];
            }
            out.add(aligned);
        }
        return new RowsDataSet(names, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rows);
        for (int f = fields.length - 1; f >= 0; f--) {
            String[] pieces = fields[f].trim().split("\\s+");
            int i = index(pieces[0]);
            boolean desc = pieces.length > 1 && "desc".equals(pieces[1].toLowerCase(Locale.ROOT));
            out.sort((a, b) -> desc ? Values.compare(b[i], a[i]) : Values.compare(a[i], b[i]));
        }
        return new RowsDataSet(names, out);
    }

    @Override
    public DataSet top(int count) {
        return new RowsDataSet(names, new ArrayList<>(rows.subList(0, Math.min(count, rows.size()))));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (RowsDataSet) other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, (RowsDataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, (RowsDataSet) other, JoinType.LEFT);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(this, fields == null ? new String[0] : fields);
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> values = new LinkedHashSet<>();
        int i = index(field);
        for (Object[] row : rows) {
            values.add(row[i]);
        }
        return values.size();
    }

    private final class ArrayRow implements Row {
        private final Object[] values;

        private ArrayRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            return Values.toText(get(field));
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Long value = Values.toLong(get(field));
            return value == null ? null : value.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : Values.toBoolean(value);
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }
    }

    private static final class Join implements JoinDataSet {
        private final RowsDataSet left;
        private final RowsDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields = new String[0];

        private Join(RowsDataSet left, RowsDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields == null ? new String[0] : rightFields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields) {
            return select(leftFields, new String[0]);
        }

        @Override
        public DataSet finish() {
            String[] lf = leftFields == null ? left.names.toArray(new String[0]) : leftFields;
            List<String> outNames = new ArrayList<>();
            List<int[]> sources = new ArrayList<>();
            for (String field : lf) {
                String[] pieces = field.split("(?i)\\s+as\\s+");
                outNames.add(pieces.length > 1 ? pieces[1].trim() : pieces[0].trim());
                // a name only the right side has is read from there, as from the joined row
                sources.add(left.has(pieces[0].trim()) || !right.has(pieces[0].trim()) ? new int[] {0, left.index(pieces[0])}
                    : new int[] {1, right.index(pieces[0])});
            }
            for (String field : rightFields) {
                String[] pieces = field.split("(?i)\\s+as\\s+");
                outNames.add(pieces.length > 1 ? pieces[1].trim() : pieces[0].trim());
                sources.add(new int[] {1, right.index(pieces[0])});
            }
            List<Object[]> out = new ArrayList<>();
            Set<Object[]> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (Object[] l : left.rows) {
                boolean matched = false;
                for (Object[] r : right.rows) {
                    if (joins(l, r)) {
                        matched = true;
                        matchedRight.add(r);
                        out.add(combine(sources, l, r));
                    }
                }
                if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    out.add(combine(sources, l, null));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Object[] r : right.rows) {
                    if (!matchedRight.contains(r)) {
                        out.add(combine(sources, null, r));
                    }
                }
            }
            return new RowsDataSet(outNames, out);
        }

        private boolean joins(Object[] l, Object[] r) {
            for (String[] pair : on) {
                Object a = l[left.index(pair[0])];
                Object b = r[right.index(pair[1])];
                if (a == null || b == null || !Values.same(a, b)) {
                    return false;
                }
            }
            return true;
        }

        private static Object[] combine(List<int[]> sources, Object[] l, Object[] r) {
            Object[] row = new Object[sources.size()];
            for (int i = 0; i < row.length; i++) {
                Object[] from = sources.get(i)[0] == 0 ? l : r;
                row[i] = from == null ? null : from[sources.get(i)[1]];
            }
            return row;
        }
    }

    private static final class Group implements GroupbyDataSet {
        private final RowsDataSet source;
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        private Group(RowsDataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet count() {
            return count("count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            aggregates.add(new String[] {"count", null, alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggregates.add(new String[] {"sum", field, field});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggregates.add(new String[] {"max", field, field});
            return this;
        }

        @Override
        public GroupbyDataSet min(String field) {
            aggregates.add(new String[] {"min", field, field});
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String field : keys) {
                    key.add(row[source.index(field)]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            List<String> outNames = new ArrayList<>(Arrays.asList(keys));
            for (String[] aggregate : aggregates) {
                outNames.add(aggregate[2]);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
                List<Object> row = new ArrayList<>(group.getKey());
                for (String[] aggregate : aggregates) {
                    row.add(aggregate(aggregate, group.getValue()));
                }
                out.add(row.toArray());
            }
            return new RowsDataSet(outNames, out);
        }

        private Object aggregate(String[] aggregate, List<Object[]> rows) {
            if ("count".equals(aggregate[0])) {
                return rows.size();
            }
            int i = source.index(aggregate[1]);
            Object result = null;
            for (Object[] row : rows) {
                Object value = row[i];
                if ("sum".equals(aggregate[0])) {
                    BigDecimal sum = result == null ? BigDecimal.ZERO : (BigDecimal) result;
                    result = value == null ? sum : sum.add(Values.toDecimal(value));
                } else if (value != null && (result == null
                    || ("max".equals(aggregate[0]) ? Values.compare(value, result) > 0 : Values.compare(value, result) < 0))) {
                    result = value;
                }
            }
            return result;
        }
    }
}
