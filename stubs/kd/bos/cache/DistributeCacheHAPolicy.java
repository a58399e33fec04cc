/* Stand-in for the host platform: availability policy of a distributed cache (no effect in memory). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private boolean throwExceptionWhenFailed;

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean throwExceptionWhenFailed) {
        this.throwExceptionWhenFailed = throwExceptionWhenFailed;
    }
}
