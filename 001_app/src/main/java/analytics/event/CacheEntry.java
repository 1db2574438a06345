/*
 * Pairs a key with a softly referenced cached value, which the collector may clear.
 */
package analytics.event;

import java.lang.ref.SoftReference;

import app.athena.AnalyticsSdk;

public class CacheEntry {
    /**
     * 缓存的key
     */
    public String key;
    /**
     * 缓存的值（软引用）
     */
    public SoftReference<AnalyticsSdk.CachedValue> value;

}
