package kd.hr.hrcs.bussiness.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Checks on the loosely typed maps of the message-center interfaces, and numbers for new records.
 */
public class MsgUtils {

    private MsgUtils() {
    }

    /**
     * A new number for a record of the entity: the date and a sequence that no record holds yet,
     * such as 20261212-0003.
     */
    public static String generateNumber(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        String prefix = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + "-";
        // Counting starts from the numbers already holding today's prefix, e.g. 3 of them makes
        // 0004 the first tried.
        int seq = helper.queryOriginalCollection("number", new QFilter[] {new QFilter("number", "like", prefix + "%")}).size();
        String number;
        // Skips numbers already taken, since the count and the highest sequence may differ.
        do {
            seq++;
            // Four digits padded with zeros; past 9999 it grows to five.
            number = prefix + String.format(Locale.ROOT, "%04d", seq);
        } while (helper.isExists(new QFilter("number", "=", number)));
        return number;
    }

    /**
     * Every key must be present with a non-empty value; the message names all missing keys.
     */
    public static void validateIsNull(Map<String, Object> map, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            Object value = map.get(key);
            // Only null and empty strings count as missing; an empty collection counts as present.
            if (value == null || (value instanceof String && HRStringUtils.isEmpty((String) value))) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            // All missing keys are named in one message, as a list such as [a, b].
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("参数%1$s不能为空", "MsgUtils_0", "hrmp-hrcs-business", new Object[0]), missing));
        }
    }

    /**
     * Each value whose key has a type in the map must be of that type.
     */
    public static void validateValueType(Map<String, Class> classMap, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Class type = classMap.get(entry.getKey());
            // Null values and keys without a type pass; keys of the type map missing from the map
            // are not checked.
            if (type != null && entry.getValue() != null && !type.isInstance(entry.getValue())) {
                throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("参数%1$s的类型应为%2$s", "MsgUtils_1", "hrmp-hrcs-business", new Object[0]),
                    entry.getKey(), type.getSimpleName()));
            }
        }
    }

    /**
     * No two maps of the list may hold the same value under any one of the keys.
     */
    public static void validateValueDuplicate(List<Map<String, Object>> list, String... keys) {
        for (String key : keys) {
            Set<Object> seen = new HashSet<>();
            for (Map<String, Object> map : list) {
                Object value = map.get(key);
                // Null values are never duplicates; equality follows equals, so Long 1 and Integer
                // 1 differ.
                if (Objects.nonNull(value) && !seen.add(value)) {
                    throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("参数%1$s的值%2$s重复", "MsgUtils_2", "hrmp-hrcs-business", new Object[0]), key, value));
                }
            }
        }
    }
}
