/*
 * Stand-in for the host platform: hands out the host's services by interface. The known ones are
 * made on first use: the code rule service (host.data.CodeRuleServiceImpl), the message centre, the
 * user services and the permission service.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class ServiceFactory {

    private static final Map<String, String> IMPLS = new HashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        IMPLS.put("kd.bos.coderule.api.ICodeRuleService", "host.data.CodeRuleServiceImpl");
        IMPLS.put("kd.bos.workflow.message.api.IMessageCenterService", "host.misc.MessageCenterServiceImpl");
        IMPLS.put("kd.bos.service.IUserService", "host.misc.UserServiceImpl");
        IMPLS.put("kd.bos.permission.api.IUserService", "host.misc.UserServiceImpl");
        IMPLS.put("kd.bos.permission.api.PermissionService", "host.misc.PermissionServiceImpl");
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object svc = SERVICES.get(type);
        if (svc == null) {
            String impl = IMPLS.get(type.getName());
            if (impl == null) {
                throw new KDException(new ErrorCode("ServiceNotFound", "No service for " + type.getName()));
            }
            try {
                svc = Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, new ErrorCode("ServiceNotFound", "Cannot create " + impl + ": " + e));
            }
            Object prev = SERVICES.putIfAbsent(type, svc);
            if (prev != null) {
                svc = prev;
            }
        }
        return (T) svc;
    }
}
