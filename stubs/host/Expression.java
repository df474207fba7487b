// Host stand-in part: the small condition language of data set filters ("a = 1 and b in names",
// "c is not null", "(x > 2 or y like 'a%')"), with named parameters taken from a map.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:[^']|'')*'|\"[^\"]*\"|>=|<=|!=|<>|==|=|>|<|\\(|\\)|,|-?\\d+(?:\\.\\d+)?|[\\w.$]+)");

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> params;
    private int pos;
    private Function<String, Object> field;
    private Predicate<String> hasField;

    public Expression(String text, Map<String, Object> params) {
        this.params = params;
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (text.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("cannot read condition: " + text);
        }
    }

    public synchronized boolean test(Function<String, Object> fieldValue, Predicate<String> isField) {
        this.field = fieldValue;
        this.hasField = isField;
        pos = 0;
        boolean result = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos) + " in condition " + tokens);
        }
        return result;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean or() {
        boolean result = and();
        while (accept("or")) {
            boolean right = and();
            result = result || right;
        }
        return result;
    }

    private boolean and() {
        boolean result = unary();
        while (accept("and")) {
            boolean right = unary();
            result = result && right;
        }
        return result;
    }

    private boolean unary() {
        if (accept("not")) {
            return !unary();
        }
        if (accept("(")) {
            boolean result = or();
            accept(")");
            return result;
        }
        return comparison();
    }

    private boolean comparison() {
        Object left = operand();
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return not != Values.isEmpty(left);
        }
        boolean not = accept("not");
        if (accept("in")) {
            List<Object> candidates = new ArrayList<>();
            if (accept("(")) {
                while (!accept(")")) {
                    candidates.add(operand());
                    accept(",");
                }
            } else {
                candidates.addAll(Values.asList(operand()));
            }
            boolean found = false;
            for (Object candidate : candidates) {
                found = found || Values.same(left, candidate);
            }
            return not != found;
        }
        if (accept("like")) {
            Object pattern = operand();
            String regex = pattern == null ? "" : Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return not != (left != null && left.toString().matches(regex));
        }
        String op = tokens.get(pos++);
        Object right = operand();
        if (left == null || right == null) {
            return ("!=".equals(op) || "<>".equals(op)) != (left == null && right == null);
        }
        int c = Values.compare(left, right);
        switch (op) {
            case "=":
            case "==":
                return Values.same(left, right);
            case "!=":
            case "<>":
                return !Values.same(left, right);
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private Object operand() {
        String token = tokens.get(pos++);
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.startsWith("\"")) {
            return field.apply(token.substring(1, token.length() - 1));
        }
        if (token.matches("-?\\d+")) {
            return Long.valueOf(token);
        }
        if (token.matches("-?\\d+\\.\\d+")) {
            return new java.math.BigDecimal(token);
        }
        String lower = token.toLowerCase(Locale.ROOT);
        if ("null".equals(lower)) {
            return null;
        }
        if ("true".equals(lower) || "false".equals(lower)) {
            return Boolean.valueOf(lower);
        }
        if (hasField.test(token)) {
            return field.apply(token);
        }
        if (params != null && params.containsKey(token)) {
            return params.get(token);
        }
        throw new IllegalArgumentException("unknown name in condition: " + token);
    }
}
