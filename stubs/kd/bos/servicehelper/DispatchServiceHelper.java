/* Stand-in for the host platform: calls to the host's and other apps' services (see host.misc.HostServices). */
package kd.bos.servicehelper;

import host.misc.HostServices;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /** A service of a business cloud's app. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return HostServices.invoke(cloudId + "/" + appId, serviceName, methodName, paras);
    }

    /** A service of the platform app. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        return HostServices.invoke(appId, serviceName, methodName, paras);
    }
}
