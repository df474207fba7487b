// Host stand-in part: builds an event argument (such as TreeNodeCheckEvent or
// LoadCustomControlMetasArgs) for the start from JSON {"source": CONTROL-ARGUMENT or PAGE, "field":
// value, ...}: the event is made with the constructor that takes one of the possible sources first
// (the rest empty), then each named field of the event is set to the given value.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public final class Events {
    private Events() {
    }

    public static Object create(Class<?> type, Object[] sources, JSONObject spec) {
        Object event = construct(type, sources);
        for (Map.Entry<String, Object> value : spec.entrySet()) {
            if ("source".equals(value.getKey())) {
                continue;
            }
            Field field = field(type, value.getKey());
            try {
                field.setAccessible(true);
                field.set(event, TypeUtils.cast(value.getValue(), field.getGenericType(), ParserConfig.getGlobalInstance()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot set " + value.getKey() + " of " + type.getSimpleName(), e);
            }
        }
        return event;
    }

    private static Object construct(Class<?> type, Object[] sources) {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            Object source = null;
            for (Object candidate : sources) {
                if (source == null && params.length > 0 && params[0].isInstance(candidate)) {
                    source = candidate;
                }
            }
            if (source == null) {
                continue;
            }
            Object[] args = new Object[params.length];
            args[0] = source;
            for (int i = 1; i < params.length; i++) {
                args[i] = empty(params[i]);
            }
            try {
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make " + type.getSimpleName(), e);
            }
        }
        throw new IllegalArgumentException(type.getSimpleName() + " has no constructor taking its source first");
    }

    private static Object empty(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type.isPrimitive()) {
            return TypeUtils.cast(0, type, ParserConfig.getGlobalInstance());
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != EventObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(type.getSimpleName() + " has no field " + name);
    }
}
