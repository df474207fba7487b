package kd.hr.hrcs.common.utils;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * Rule scripts: the conditions of data rules and dimensions written as one condition text on the
 * rows of an entity, e.g. "(org.id in (1,2)) and (status = 'C')". A null or empty script is no
 * condition.
 */
public class DataRuleScriptUtil {

    private static final Log LOGGER = LogFactory.getLog(DataRuleScriptUtil.class);

    private DataRuleScriptUtil() {
    }

    /** Both scripts must hold; a missing one leaves the other. */
    public static String scriptAnd(String left, String right) {
        return join(left, right, "and");
    }

    /** Either script may hold; a missing one leaves the other. */
    public static String scriptOr(String left, String right) {
        return join(left, right, "or");
    }

    /** The script of a data rule (the JSON of its filter condition) on an entity. */
    public static String convertJsonToScript(MainEntityType entityType, String dataRuleJson) {
        // No JSON means no rule, so the result is null and scriptAnd or scriptOr keep the other
        // side.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        QFilter qFilter = HRPermCommonUtil.getQFilterFromFilterCondition(entityType.getName(), dataRuleJson);
        return toScript(qFilter, null);
    }

    /**
     * The script of a dimension filter on an entity. With the property type "string" the values
     * are written as text, otherwise as they are.
     */
    public static String convertInQFiltet2Script(QFilter qFilter, String propType, String entityNum) {
        String script = toScript(qFilter, propType);
        LOGGER.info("DataRuleScriptUtil convertInQFiltet2Script entity:{}, script:{}", entityNum, script);
        return script;
    }

    private static String join(String left, String right, String op) {
        // When both sides are empty, right is returned as it is, which may be null or empty.
        if (HRStringUtils.isEmpty(left)) {
            return right;
        }
        if (HRStringUtils.isEmpty(right)) {
            return left;
        }
        // Each side is wrapped so that an "or" inside it cannot bind with op. For example, "a or
        // b" and "c" gives "(a or b) and (c)".
        return "(" + left + ") " + op + " (" + right + ")";
    }

    /** The filter and the filters chained after it, joined left to right. */
    private static String toScript(QFilter qFilter, String propType) {
        if (qFilter == null) {
            return null;
        }
        String script = condition(qFilter, propType);
        // Nests fold left to right, and each fold wraps the script so far. So a, then "and b",
        // then "or c" gives "((a) and (b)) or (c)".
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            script = join(script, toScript(nest.getFilter(), propType), nest.isAnd() ? "and" : "or");
        }
        return script;
    }

    private static String condition(QFilter qFilter, String propType) {
        // Lower-cased so that "IN" or "Is Null" meets the checks below.
        String cp = qFilter.getCP().toLowerCase(Locale.ROOT);
        String property = qFilter.getProperty();
        // "is null" and "is not null" take no value, as in "org is null".
        if (cp.contains("null")) {
            return property + " " + cp;
        }
        Object value = qFilter.getValue();
        if (cp.endsWith("in")) {
            // The value may be a collection, an array or a single value.
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
            // With no values, "not in" excludes nothing and becomes "1 = 1", and "in" matches
            // nothing and becomes "1 = 0".
            if (values.isEmpty()) {
                return "not in".equals(cp) ? "1 = 1" : "1 = 0";
            }
            return property + " " + cp + " (" + values.stream().map(it -> literal(it, propType))
                .collect(Collectors.joining(",")) + ")";
        }
        return property + " " + cp + " " + literal(value, propType);
    }

    private static String literal(Object value, String propType) {
        if (value == null) {
            // A null value is written as bare null, without quotes.
            return "null";
        }
        // A value is quoted when propType is "string" in any case, or when it is neither a number
        // nor a boolean. So with "string" 5 gives '5'; otherwise 5 gives 5 and true gives true.
        boolean text = HRStringUtils.equalsIgnoreCase(propType, "string")
            || !(value instanceof Number || value instanceof Boolean);
        // A date becomes timestamp text and, not being a number, is quoted.
        if (value instanceof Date) {
            value = new Timestamp(((Date) value).getTime()).toString();
        }
        // Single quotes are doubled so the text stays one literal: it's gives 'it''s'.
        return text ? "'" + String.valueOf(value).replace("'", "''") + "'" : String.valueOf(value);
    }
}
