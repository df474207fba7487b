// Stand-in for the platform's query filter: a condition on a property path, with "and"/"or"
// filters chained after it and applied left to right. The stand-in data store evaluates it in
// memory through test().
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SIMPLE = Pattern.compile(
        "\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|not like|like|is not null|is null)\\s*(\\?|'[^']*'|[-\\w.]+)?\\s*",
        Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter written as an expression: "1=1", "1=2", "prop op ?" or "prop is [not] null". */
    public static QFilter of(String expression, Object... params) {
        String text = expression.trim();
        if (text.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        if (text.replace(" ", "").equals("1=2") || text.replace(" ", "").equals("1=0")) {
            return new QFilter("1", "=", 2);
        }
        Matcher m = SIMPLE.matcher(text);
        if (!m.matches()) {
            throw new UnsupportedOperationException("filter expression not supported by the stand-in: " + expression);
        }
        String op = m.group(2).toLowerCase(Locale.ROOT);
        String operand = m.group(3);
        Object v = null;
        if ("?".equals(operand)) {
            v = params != null && params.length > 0 ? params[0] : null;
        } else if (operand != null) {
            v = operand.startsWith("'") ? operand.substring(1, operand.length() - 1) : operand;
        }
        return new QFilter(m.group(1), "<>".equals(op) ? "!=" : op, v);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Puts the filter first among the nested conditions (op "and" or "or"). */
    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter.copy()));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the value names another property to compare with; the stand-in's filters hold plain values. */
    public boolean isExpressValue() {
        return false;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    /** Drops the filters chained after this one. */
    public void clearNests() {
        nests.clear();
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toString();
    }

    /** The property paths this filter and its chained filters read. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        if (!isConstant()) {
            names.add(property);
        }
        for (QFilterNest nest : nests) {
            names.addAll(nest.getFilter().properties());
        }
        return names;
    }

    private boolean isConstant() {
        return "1".equals(property);
    }

    /** Whether a row passes, given the values each property path has on it. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = testOwn(valuesOf);
        for (QFilterNest nest : nests) {
            if ("and".equals(nest.getOp())) {
                result = result && nest.getFilter().test(valuesOf);
            } else {
                result = result || nest.getFilter().test(valuesOf);
            }
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> valuesOf) {
        if (isConstant()) {
            return Values.same(1, value);
        }
        List<Object> found = valuesOf.apply(property);
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp) || "not like".equals(cp)) {
            for (Object v : found) {
                if (!matches(v, negated(cp))) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : found) {
            if (matches(v, cp)) {
                return true;
            }
        }
        return false;
    }

    private static String negated(String op) {
        return "not in".equals(op) ? "in" : "not like".equals(op) ? "like" : "=";
    }

    private boolean matches(Object actual, String op) {
        switch (op) {
            case "is null":
                return Values.isEmpty(actual);
            case "is not null":
                return !Values.isEmpty(actual);
            case "in":
                for (Object candidate : Values.asList(value)) {
                    if (Values.same(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "ftlike":
                return like(actual);
            case ">":
                return actual != null && value != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && Values.compare(actual, value) <= 0;
            default:
                return actual != null && value != null && Values.same(actual, value);
        }
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String text = Values.toText(actual);
        if ("ftlike".equals(cp)) {
            for (String word : value.toString().split(",")) {
                if (text.contains(word.trim())) {
                    return true;
                }
            }
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof String ? "'" + value + "'" : Values.asList(value));
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** One filter chained after another with "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
