/* Stand-in for the host platform: the kind of environment (production or not), from host setting "env.type". */
package kd.bos.metadata.devportal;

import host.misc.HostSettings;

public final class EnvTypeHelper {

    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return HostSettings.isProductEnv();
    }
}
