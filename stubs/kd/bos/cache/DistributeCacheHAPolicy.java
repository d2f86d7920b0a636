// Stand-in for the platform: how a shared cache is kept available (nothing to set in the stand-in).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
