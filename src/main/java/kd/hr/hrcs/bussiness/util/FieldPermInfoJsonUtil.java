package kd.hr.hrcs.bussiness.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * Reads the field rules that the role pages keep in their page cache as JSON.
 */
public class FieldPermInfoJsonUtil {

    private FieldPermInfoJsonUtil() {
    }

    /** The field rules keyed "appId@entityNumber"; none (an empty map) for empty text. */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String jsonStr) {
        if (HRStringUtils.isEmpty(jsonStr)) {
            return new HashMap<>(16);
        }
        Map<String, UserRoleFieldPermInfo> result = JSON.parseObject(jsonStr,
            new TypeReference<Map<String, UserRoleFieldPermInfo>>() {
            });
        // Text that parses to null still yields an empty map, so this never returns null.
        return result == null ? new HashMap<>(16) : result;
    }
}
