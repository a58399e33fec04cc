/* Stand-in for the host platform: the run mode's blacklists of clouds and apps, id to number (see host.misc.HostAppControl). */
package kd.bos.servicehelper.runmode;

import java.util.Map;

import host.misc.HostAppControl;

public final class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static Map<String, String> getCloudBlacklist() {
        return HostAppControl.numbers(HostAppControl.BLACK_CLOUD);
    }

    public static Map<String, String> getAppBlacklist() {
        return HostAppControl.numbers(HostAppControl.BLACK_APP);
    }
}
