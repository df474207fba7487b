// Host stand-in part: rule conditions as the rule engine and the HR filters keep them
// ({"conditionList": [{"name": "A", "param": "p1", "operator": ">=", "value": 30}, ...],
// "conditionExpressStr": "A and (B or C)"}; without a text, "conditionExpressList" or
// "conditionExpressType" ("and"/"or") combines them). Conditions are checked, tested on values
// and turned into filters; comparisons follow QFilter's.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;

public final class RuleConditions {
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in",
        "like", "not like", "contains", "is null", "is not null");

    private RuleConditions() {
    }

    public static RuleConditionInfo parse(String json) {
        RuleConditionInfo info = JSON.parseObject(json, RuleConditionInfo.class);
        return info == null ? new RuleConditionInfo() : info;
    }

    /** What is wrong with the conditions; empty when they can be used. */
    public static List<String> problems(RuleConditionInfo info, boolean allowEmptyValue) {
        List<String> problems = new ArrayList<>();
        for (ConditionInfo condition : info.getConditionList()) {
            String name = condition.getName();
            if (Values.isEmpty(condition.getParam())) {
                problems.add("condition " + name + " has no parameter");
            }
            String op = op(condition.getOperator());
            if (!OPERATORS.contains(op)) {
                problems.add("condition " + name + " has an unknown operator " + condition.getOperator());
            } else if (!allowEmptyValue && !op.startsWith("is ") && Values.isEmpty(condition.getValue())) {
                problems.add("condition " + name + " has no value");
            }
        }
        try {
            fold(info, c -> Boolean.TRUE, (a, b) -> a, (a, b) -> a);
        } catch (IllegalArgumentException e) {
            problems.add(e.getMessage());
        }
        return problems;
    }

    /** Whether the values of the parameters (by param) pass the conditions; none pass trivially. */
    public static boolean test(RuleConditionInfo info, Function<String, Object> paramValue) {
        if (info.getConditionList().isEmpty()) {
            return true;
        }
        return fold(info, c -> compare(paramValue.apply(c.getParam()), c.getOperator(), c.getValue()),
            (a, b) -> a && b, (a, b) -> a || b);
    }

    /** The conditions as one filter; a condition the leaf function gives no filter for is left out. */
    public static QFilter toFilter(RuleConditionInfo info, Function<ConditionInfo, String> property) {
        if (info.getConditionList().isEmpty()) {
            return null;
        }
        return fold(info, c -> {
            String name = property.apply(c);
            return name == null ? null : new QFilter(name, filterOp(c.getOperator()), filterValue(c.getOperator(), c.getValue()));
        }, (a, b) -> a == null ? b : b == null ? a : a.and(b), (a, b) -> a == null ? b : b == null ? a : a.or(b));
    }

    public static boolean compare(Object actual, String operator, Object expected) {
        String op = op(operator);
        return new QFilter("v", filterOp(op), filterValue(op, expected)).test(p -> Collections.singletonList(actual));
    }

    private static String op(String operator) {
        return operator == null ? "=" : operator.trim().toLowerCase(Locale.ROOT).replace("==", "=");
    }

    private static String filterOp(String operator) {
        String op = op(operator);
        return "<>".equals(op) ? "!=" : "contains".equals(op) ? "like" : op;
    }

    private static Object filterValue(String operator, Object value) {
        String op = op(operator);
        if (op.endsWith("in") && value instanceof String) {
            List<Object> items = new ArrayList<>();
            for (String item : ((String) value).split(",")) {
                items.add(item.trim());
            }
            return items;
        }
        return "contains".equals(op) && value != null ? "%" + value + "%" : value;
    }

    // ------------------------------------------------------------ combining the conditions

    private static <T> T fold(RuleConditionInfo info, Function<ConditionInfo, T> leaf, BinaryOperator<T> and,
        BinaryOperator<T> or) {
        Map<String, ConditionInfo> byName = new LinkedHashMap<>();
        for (ConditionInfo condition : info.getConditionList()) {
            byName.put(condition.getName(), condition);
        }
        List<String> tokens = tokens(expression(info));
        int[] at = {0};
        T result = orOf(tokens, at, byName, leaf, and, or);
        if (at[0] != tokens.size()) {
            throw new IllegalArgumentException("the condition expression cannot be read at " + tokens.get(at[0]));
        }
        return result;
    }

    private static String expression(RuleConditionInfo info) {
        if (!Values.isEmpty(info.getConditionExpressStr())) {
            return info.getConditionExpressStr();
        }
        StringBuilder text = new StringBuilder();
        List<ConditionExpressInfo> express = info.getConditionExpressList();
        if (express != null && !express.isEmpty()) {
            for (int i = 0; i < express.size(); i++) {
                text.append(express.get(i).getName()).append(' ');
                if (i < express.size() - 1) {
                    text.append(Values.isEmpty(express.get(i).getLogical()) ? "and" : express.get(i).getLogical()).append(' ');
                }
            }
            return text.toString();
        }
        String logic = "or".equalsIgnoreCase(info.getConditionExpressType()) ? " or " : " and ";
        for (ConditionInfo condition : info.getConditionList()) {
            text.append(text.length() == 0 ? "" : logic).append(condition.getName());
        }
        return text.toString();
    }

    private static List<String> tokens(String expression) {
        List<String> tokens = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(|\\)|[^\\s()]+").matcher(expression);
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }

    private static boolean is(List<String> tokens, int[] at, String word) {
        return at[0] < tokens.size() && tokens.get(at[0]).equalsIgnoreCase(word);
    }

    private static <T> T orOf(List<String> tokens, int[] at, Map<String, ConditionInfo> byName,
        Function<ConditionInfo, T> leaf, BinaryOperator<T> and, BinaryOperator<T> or) {
        T result = andOf(tokens, at, byName, leaf, and, or);
        while (is(tokens, at, "or") || is(tokens, at, "||")) {
            at[0]++;
            result = or.apply(result, andOf(tokens, at, byName, leaf, and, or));
        }
        return result;
    }

    private static <T> T andOf(List<String> tokens, int[] at, Map<String, ConditionInfo> byName,
        Function<ConditionInfo, T> leaf, BinaryOperator<T> and, BinaryOperator<T> or) {
        T result = unit(tokens, at, byName, leaf, and, or);
        while (is(tokens, at, "and") || is(tokens, at, "&&")) {
            at[0]++;
            result = and.apply(result, unit(tokens, at, byName, leaf, and, or));
        }
        return result;
    }

    private static <T> T unit(List<String> tokens, int[] at, Map<String, ConditionInfo> byName,
        Function<ConditionInfo, T> leaf, BinaryOperator<T> and, BinaryOperator<T> or) {
        if (at[0] >= tokens.size()) {
            throw new IllegalArgumentException("the condition expression ends too early");
        }
        String token = tokens.get(at[0]++);
        if ("(".equals(token)) {
            T inner = orOf(tokens, at, byName, leaf, and, or);
            if (!is(tokens, at, ")")) {
                throw new IllegalArgumentException("the condition expression misses a closing bracket");
            }
            at[0]++;
            return inner;
        }
        ConditionInfo condition = byName.get(token);
        if (condition == null) {
            throw new IllegalArgumentException("the condition expression names an unknown condition " + token);
        }
        return leaf.apply(condition);
    }
}
