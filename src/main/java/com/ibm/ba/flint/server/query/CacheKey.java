/*
 * Cache keys: wrap makes a single-value key, and each append pairs this key with another in a
 * compound key.
 */
package com.ibm.ba.flint.server.query;

public interface CacheKey {

  static CacheKey wrap(Object value) {
    return new SimpleCacheKey(value);
  }

  default CacheKey append(Object obj) {
    return append(wrap(obj));
  }

  default CacheKey append(CacheKey other) {
    return new CompoundCacheKey(this, other);
  }

}
