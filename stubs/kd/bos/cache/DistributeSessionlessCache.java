// Stand-in for the platform: a shared cache of a region (no member is used by the plug-ins).
package kd.bos.cache;

public class DistributeSessionlessCache {
}
