/* Stand-in for the host platform: facts about the running host instance. */
package kd.bos.instance;

public final class Instance {

    private Instance() {
    }

    /** The cluster name: system property "clusterName", else "local". */
    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
