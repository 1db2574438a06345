/*
 * Holds a cache key, its integer-and-bytes payload and a timestamp.
 */
package app.config.model;

import android.util.Pair;

public class CacheEntry {

  public String cacheKey;
  public Pair<Integer, byte[]> payload;
  public long timestamp;
}
