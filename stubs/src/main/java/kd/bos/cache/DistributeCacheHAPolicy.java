// Stand-in for the host platform's distributed cache HA policy: accepted and ignored by the in-memory cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
