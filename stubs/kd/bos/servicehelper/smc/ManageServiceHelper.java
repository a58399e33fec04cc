/* Stand-in for the host platform: apps and clouds disabled in the app centre (see host.misc.HostAppControl). */
package kd.bos.servicehelper.smc;

import java.util.Set;

import host.misc.HostAppControl;

public final class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    /** Ids of the disabled apps (a new mutable set). */
    public static Set<String> getDisabledAppIds() {
        return HostAppControl.ids(HostAppControl.DISABLED_APP);
    }

    /** Ids of the disabled clouds (a new mutable set). */
    public static Set<String> getDisabledCloudIds() {
        return HostAppControl.ids(HostAppControl.DISABLED_CLOUD);
    }
}
