/*
 * Stand-in for the host platform: the host's remote services reached through DispatchServiceHelper
 * (by app, cloud + app, or form: service name + method + args). Parts of the stand-in register the
 * methods they serve; a call to a service nobody serves fails as on a host without that service.
 */
package host.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class HostServices {

    /** A served method. */
    public interface Handler {
        Object invoke(Object[] args) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    static {
        register("FormService", "getAppId", args -> {
            String formId = (String) args[0];
            return EntityMetadataCache.getDataEntityType(formId).getAppId();
        });
        register("FormService", "batchInvokeAction", args -> {
            host.form.FormService.batchInvokeAction(String.valueOf(args[0]), String.valueOf(args[1]));
            return null;
        });
        IscServices.register();
        host.impt.HostExcel.register();
        SampleAppPacketService.register();
    }

    private HostServices() {
    }

    private static String key(String service, String method) {
        return service.toLowerCase() + "#" + method;
    }

    /** Registers the handler of service.method (the service name is matched without case). */
    public static void register(String service, String method, Handler handler) {
        HANDLERS.put(key(service, method), handler);
    }

    /** Calls service.method with the args; exceptions of the handler come out as KDException. */
    public static Object invoke(String scope, String service, String method, Object[] args) {
        Handler h = HANDLERS.get(key(service, method));
        if (h == null) {
            throw new KDException(new ErrorCode("ServiceNotFound",
                    "Service " + service + "." + method + " is not available" + (scope == null ? "" : " in " + scope)));
        }
        try {
            return h.invoke(args == null ? new Object[0] : args);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("ServiceError", service + "." + method + ": " + e.getMessage()));
        }
    }
}
