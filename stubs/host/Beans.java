// Host stand-in part: finishes objects that the start built from JSON through a constructor with
// arguments (a class without a no-argument constructor): the JSON reader fills only the
// constructor's arguments, so each other named value is set through the object's setter.
package host;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public final class Beans {
    private Beans() {
    }

    public static Object fill(Object value, Object json) {
        if (value == null || json == null) {
            return value;
        }
        if (value instanceof Map && json instanceof JSONObject) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                fill(entry.getValue(), ((JSONObject) json).get(String.valueOf(entry.getKey())));
            }
        } else if (value instanceof List && json instanceof JSONArray) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size() && i < ((JSONArray) json).size(); i++) {
                fill(list.get(i), ((JSONArray) json).get(i));
            }
        } else if (json instanceof JSONObject && !hasNoArgConstructor(value.getClass())
            && !value.getClass().getName().startsWith("java.")) {
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                Method setter = setter(value.getClass(), entry.getKey());
                if (setter != null) {
                    try {
                        Object argument = TypeUtils.cast(entry.getValue(), setter.getGenericParameterTypes()[0],
                            ParserConfig.getGlobalInstance());
                        setter.invoke(value, argument);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("cannot set " + entry.getKey() + " of " + value.getClass().getSimpleName(), e);
                    }
                }
            }
        }
        return value;
    }

    private static boolean hasNoArgConstructor(Class<?> type) {
        try {
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Method setter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }
}
