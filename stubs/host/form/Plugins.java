/* Stand-in for the host platform: creates plugin instances from the class names in the app's metadata. */
package host.form;

public final class Plugins {

    private Plugins() {
    }

    public static Object newInstance(String className) {
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader() == null
                    ? Plugins.class.getClassLoader() : Thread.currentThread().getContextClassLoader());
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className + ": " + e, e);
        }
    }
}
