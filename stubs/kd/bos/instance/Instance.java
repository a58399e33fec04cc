/* Stand-in for the host platform: facts about the running host instance. */
package kd.bos.instance;

import java.util.UUID;

public final class Instance {

    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    private Instance() {
    }

    /** The cluster name: system property "clusterName", else "local". */
    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }

    public static String getAppName() {
        return System.getProperty("appName", "host");
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
