// Host stand-in part: what the rule-engine services share. Scenes (brm_scene, with entries
// sceneinputparams and sceneoutputparams), targets (brm_target: a formula over the scene's
// inputs in "conditions") and policies (brm_policy: scene, enable, entry rules with a condition
// and the outputs of a match as JSON) are rows of the entity store.
package host.apps.brm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class Brm {
    static final Pattern PARAM = Pattern.compile("\\bpl?\\d+\\b");

    private Brm() {
    }

    static Map<String, Object> ok(String idKey, Object id) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultCode", "200");
        result.put("errorMsg", "");
        if (idKey != null) {
            result.put(idKey, id);
        }
        return result;
    }

    static Map<String, Object> fail(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultCode", code);
        result.put("errorMsg", message);
        return result;
    }

    static DynamicObject one(String entity, String property, Object value) {
        List<DynamicObject> rows = Store.find(entity, new QFilter[] {new QFilter(property, "=", value)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The input numbers a formula uses ("p12", "pl42"). */
    static List<String> params(String formula) {
        List<String> names = new ArrayList<>();
        if (formula != null) {
            Matcher m = PARAM.matcher(formula);
            while (m.find()) {
                names.add(m.group());
            }
        }
        return names;
    }

    /**
     * The value of a parameter path among the inputs: "p12" is the input itself, "p12.org.id" reads
     * the base data object given for p12 ("p12.bos_adminorg.id" names its entity first).
     */
    static Object param(Map<String, Object> inputs, String path) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("\\.", 2);
        Object value = inputs.get(parts[0]);
        if (parts.length == 1 || !(value instanceof DynamicObject)) {
            return parts.length == 1 ? value : Values.plain(value);
        }
        DynamicObject object = (DynamicObject) value;
        String rest = parts[1];
        String typeName = object.getDynamicObjectType().getName();
        if (typeName != null && rest.startsWith(typeName + ".")) {
            rest = rest.substring(typeName.length() + 1);
        }
        return object.get(rest);
    }

    // ------------------------------------------------------------ target formulas

    /** Evaluates a formula (as text) of numbers, 'texts', input numbers, + - * / and brackets. */
    static String evaluate(String formula, Map<String, Object> inputs) {
        Formula f = new Formula(formula, inputs);
        Object value = f.sum();
        if (f.at < f.tokens.size()) {
            throw new IllegalArgumentException("cannot read the formula at " + f.tokens.get(f.at));
        }
        return value == null ? null : Formula.text(value);
    }

    private static final class Formula {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, Object> inputs;
        private int at;

        Formula(String text, Map<String, Object> inputs) {
            this.inputs = inputs;
            Matcher m = Pattern.compile("'[^']*'|\\d+(\\.\\d+)?|[A-Za-z_][\\w.]*|[-+*/()]").matcher(text == null ? "" : text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        private boolean next(String token) {
            if (at < tokens.size() && tokens.get(at).equals(token)) {
                at++;
                return true;
            }
            return false;
        }

        Object sum() {
            Object left = product();
            while (true) {
                if (next("+")) {
                    Object right = product();
                    BigDecimal a = number(left);
                    BigDecimal b = number(right);
                    left = a != null && b != null ? a.add(b) : text(left) + text(right);
                } else if (next("-")) {
                    left = need(left).subtract(need(product()));
                } else {
                    return left;
                }
            }
        }

        Object product() {
            Object left = factor();
            while (true) {
                if (next("*")) {
                    left = need(left).multiply(need(factor()));
                } else if (next("/")) {
                    left = need(left).divide(need(factor()), MathContext.DECIMAL64);
                } else {
                    return left;
                }
            }
        }

        Object factor() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException("the formula ends too early");
            }
            if (next("(")) {
                Object inner = sum();
                if (!next(")")) {
                    throw new IllegalArgumentException("the formula misses a closing bracket");
                }
                return inner;
            }
            if (next("-")) {
                return need(factor()).negate();
            }
            String token = tokens.get(at++);
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1);
            }
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            return Values.plain(param(inputs, token));
        }

        private static BigDecimal number(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            try {
                return value instanceof Number || value instanceof String ? Values.toDecimal(value) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static BigDecimal need(Object value) {
            BigDecimal number = number(value);
            if (number == null) {
                throw new IllegalArgumentException("not a number: " + value);
            }
            return number;
        }

        private static String text(Object value) {
            return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
        }
    }
}
