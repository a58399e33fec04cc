/* Stand-in for the host platform: the developer (ISV) this environment belongs to (host setting "isv.id", default "dev"). */
package kd.bos.servicehelper;

import host.misc.HostSettings;

public final class ISVServiceHelper {

    /** A developer. */
    public static class ISVInfo {

        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        String id = HostSettings.isvId();
        return new ISVInfo(id.isEmpty() ? "dev" : id);
    }
}
