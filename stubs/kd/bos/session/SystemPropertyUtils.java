/* Stand-in for the host platform: per-tenant system properties (JVM properties, read by host.misc.HostSettings). */
package kd.bos.session;

import host.misc.HostSettings;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProperty(String tenantId, String key, String defaultValue) {
        String v = HostSettings.property(tenantId, key);
        return v == null ? defaultValue : v;
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        String v = HostSettings.property(tenantId, key);
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
