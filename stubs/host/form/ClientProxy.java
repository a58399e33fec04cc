/* Stand-in for the host platform: a view's client-side services; each call is printed, as the client would get it. */
package host.form;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.mvc.form.FormView;

public final class ClientProxy {

    private ClientProxy() {
    }

    public static Object of(final FormView view, Class<?> type) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(view, args);
            }
            Host.print("[client " + view.getFormId() + "] " + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
            // Each call here is only printed and answered with false, zero or null; the platform
            // instead passes it to the client.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r.isPrimitive() && r != void.class) {
                return 0;
            }
            return null;
        });
    }
}
