// Stand-in for the platform's JSON serialization.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (type == java.util.Map.class) {
            // plain maps (keeping the order of the text) and lists all the way down, as the platform's
            // serializer gives
            return type.cast(plain(JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField)));
        }
        return JSON.parseObject(text, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseArray(text, type);
    }

    private static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.ArrayList<Object> list = new java.util.ArrayList<>();
            ((java.util.List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
