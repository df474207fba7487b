/*
 * Compares field values with filter values for the equality, ordering, like and in operators. A
 * DynamicObject is first reduced to its primary key. A pair with a Date, Boolean or Number on
 * either side is compared in that type, tried in that order. Any other pair, or one whose text
 * will not convert, falls back to comparing text. compareIn expands both sides into lists and
 * reuses compareEquals for each pair.
 */
package kd.hr.hrcs.bussiness.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比较工具：按值的类型比较业务单据字段值与过滤条件值（数字按数值、日期按时间、基础资料按主键、其余按文本）
 */
public class CompareUtils {

    /**
     * toDate picks the pattern by exact text length: 19 characters for date and time, 10 for date
     * only. Text of any other length does not parse.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private CompareUtils() {
    }

    /**
     * 是否相等
     */
    public static boolean compareEquals(Object leftValue, Object rightValue) {
        Object left = plain(leftValue);
        Object right = plain(rightValue);
        if (left == null || right == null) {
            // Two nulls are equal; a single null is never equal to a value.
            return left == right;
        }
        Integer result = compareTyped(left, right);
        // Example: Long 5 and text "5.0" go through the Number branch as BigDecimals. compareTo
        // ignores scale and gives 0, so they are equal.
        return result != null ? result == 0 : left.toString().equals(right.toString());
    }

    /**
     * 左值是否大于右值
     */
    public static boolean compareLargeThan(Object leftValue, Object rightValue) {
        Integer result = compare(leftValue, rightValue);
        // A null on either side makes compare return null, so both compareLargeThan and
        // compareLessThan answer false.
        return result != null && result > 0;
    }

    /**
     * 左值是否小于右值
     */
    public static boolean compareLessThan(Object leftValue, Object rightValue) {
        Integer result = compare(leftValue, rightValue);
        return result != null && result < 0;
    }

    /**
     * 左值文本是否匹配右值：右值含 % 或 _ 时按通配符匹配，否则为包含
     */
    public static boolean compareLike(Object leftValue, Object rightValue) {
        Object left = plain(leftValue);
        Object right = plain(rightValue);
        if (left == null || right == null) {
            return false;
        }
        String text = left.toString();
        String pattern = right.toString();
        // Without wildcards this is a substring test, so "abc" like "b" is true.
        if (pattern.indexOf('%') < 0 && pattern.indexOf('_') < 0) {
            return text.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Each literal character is quoted, so regex metacharacters in the pattern match
                // themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // matches() requires the whole text to match, and DOTALL lets % span line breaks. For
        // example, "abcd" like "a_c%" becomes a, any one character, c, then anything, which is
        // true.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * 左值（多选时任一值）是否在右值集合中；右值可为集合、数组或逗号分隔的文本
     */
    public static boolean compareIn(Object leftValue, Object rightValue) {
        // An empty list on either side gives false.
        List<Object> rights = toList(rightValue);
        for (Object left : toList(leftValue)) {
            for (Object right : rights) {
                if (compareEquals(left, right)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Integer compare(Object leftValue, Object rightValue) {
        Object left = plain(leftValue);
        Object right = plain(rightValue);
        if (left == null || right == null) {
            return null;
        }
        Integer result = compareTyped(left, right);
        // Text is compared with String.compareTo, so the strings "10" and "9" order as "10" < "9"
        // because "1" sorts before "9".
        return result != null ? result : Integer.valueOf(left.toString().compareTo(right.toString()));
    }

    /**
     * 按类型比较：数字、日期、布尔；类型不可比时为 null
     */
    private static Integer compareTyped(Object left, Object right) {
        // The order of checks decides the type. A Date against a Number reads the number as epoch
        // milliseconds. A Boolean against the Number 1 reads the 1 as true.
        if (left instanceof Date || right instanceof Date) {
            Date leftDate = toDate(left);
            Date rightDate = toDate(right);
            // An unparsable side gives null, so the callers fall back to text.
            return leftDate == null || rightDate == null ? null : leftDate.compareTo(rightDate);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            Boolean leftBool = toBoolean(left);
            Boolean rightBool = toBoolean(right);
            return leftBool == null || rightBool == null ? null : Boolean.compare(leftBool, rightBool);
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal leftNum = toDecimal(left);
            BigDecimal rightNum = toDecimal(right);
            return leftNum == null || rightNum == null ? null : leftNum.compareTo(rightNum);
        }
        return null;
    }

    /**
     * 基础资料取主键
     */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> toList(Object value) {
        Object plainValue = plain(value);
        List<Object> list = new ArrayList<>();
        if (plainValue instanceof Collection) {
            for (Object item : (Collection<?>) plainValue) {
                // 多选基础资料的行，取其基础资料
                list.add(item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? plain(((DynamicObject) item).get("fbasedataid")) : plain(item));
            }
        } else if (plainValue instanceof Object[]) {
            // Array items are not reduced here; compareEquals reduces each one when it compares
            // them.
            list.addAll(Arrays.asList((Object[]) plainValue));
        } else if (plainValue instanceof String) {
            // The text "1, 2,,3" yields "1", "2" and "3": items are trimmed and blank items are
            // dropped.
            for (String item : ((String) plainValue).split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        } else if (plainValue != null) {
            list.add(plainValue);
        }
        return list;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // value is non-null here because every caller has ruled null out. Text such as "abc"
            // gives null.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // This accepts 1, 0, true and false in any case, so "TRUE" is true and "yes" is null.
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        if ("1".equals(text) || "true".equals(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equals(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                    // With strict parsing, a field out of range such as month 13 fails instead of
                    // rolling over.
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // The first pattern whose length matches decides. A parse failure returns null
                    // without trying the other pattern.
                    return null;
                }
            }
        }
        return null;
    }
}
