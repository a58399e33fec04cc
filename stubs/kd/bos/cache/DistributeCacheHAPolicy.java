/* Stand-in for the host platform: availability policy of a distributed cache (no effect in memory). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }
}
