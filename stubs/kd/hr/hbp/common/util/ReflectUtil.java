// Stand-in for the HR base platform's reflection helper.
package kd.hr.hbp.common.util;

import java.lang.reflect.Constructor;

public final class ReflectUtil {
    private ReflectUtil() {
    }

    public static Object newInstance(String className, Object... args) {
        try {
            return newInstance(Class.forName(className), args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + className, e);
        }
    }

    /** Creates with the public constructor whose parameters take the given arguments. */
    public static Object newInstance(Class<?> type, Object... args) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length != args.length) {
                    continue;
                }
                boolean fits = true;
                for (int i = 0; i < params.length; i++) {
                    fits &= args[i] == null || params[i].isInstance(args[i]);
                }
                if (fits) {
                    return constructor.newInstance(args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
        throw new IllegalStateException("no constructor of " + type.getName() + " for " + args.length + " arguments");
    }
}
