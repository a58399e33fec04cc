/* Stand-in for the host platform: the public parameters (see host.misc.HostParams). */
package kd.bos.servicehelper.parameter;

import host.misc.HostParams;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object getPublicParameter(String key) {
        return HostParams.get(key);
    }

    public static Object loadPublicParameterFromCache(String key) {
        return HostParams.get(key);
    }
}
