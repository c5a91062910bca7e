/*
 * Stand-in for the platform's cache availability policy; the in-memory cache has no replicas, so
 * the policy is taken and not kept.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean highAvailable, boolean tolerant) {
    }
}
