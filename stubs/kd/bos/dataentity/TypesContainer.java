/* Stand-in for the host platform: loads classes by name and keeps one instance of each. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }

    public static Object createInstance(String className) {
        try {
            return getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            o = createInstance(className);
            Object prev = SINGLETONS.putIfAbsent(className, o);
            if (prev != null) {
                o = prev;
            }
        }
        return o;
    }
}
