/*
 * Stand-in for the platform's cache availability policy; the in-memory cache keeps it only.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean highAvailable;
    private final boolean tolerant;

    public DistributeCacheHAPolicy(boolean highAvailable, boolean tolerant) {
        this.highAvailable = highAvailable;
        this.tolerant = tolerant;
    }
}
