/* Stand-in for the host platform: calls to the platform's services (see host.misc.HostServices). */
package kd.bos.login.service;

import host.misc.HostServices;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... paras) {
        return HostServices.invoke(null, serviceName, methodName, paras);
    }

    /** A platform service run where the form lives. */
    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... paras) {
        return HostServices.invoke("form " + formId, serviceName, methodName, paras);
    }

    /** A platform service run where the app lives. */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... paras) {
        return HostServices.invoke("app " + appId, serviceName, methodName, paras);
    }
}
