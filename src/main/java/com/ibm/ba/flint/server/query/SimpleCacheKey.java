/*
 * Cache key wrapping any non-null value, equal to another SimpleCacheKey when the wrapped values
 * are equal. The hash is taken once at construction and reused, so the value must not change its
 * hash or equality while the key is in use.
 */
package com.ibm.ba.flint.server.query;

import java.util.Objects;

public class SimpleCacheKey implements CacheKey {

  private final Object value;
  private final int cachedHashCode;
  
  public SimpleCacheKey(Object value) {
    Objects.requireNonNull(value, "value must not be null");
    this.value = value;
    this.cachedHashCode = value.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SimpleCacheKey)) {
      return false;
    }
    
    // Compare the cached hash codes first, and only after that
    // test the values for equality
    SimpleCacheKey other = (SimpleCacheKey)o;
    // Unequal hashes already prove the values differ, so the int check skips most calls to the
    // value's equals; this relies on the value's equals and hashCode agreeing.
    return (cachedHashCode == other.cachedHashCode) && (value.equals(other.value));
  }
 
  @Override
  public int hashCode() {
    return cachedHashCode;
  }
  
  @Override
  public String toString() {
    return value.toString();
  }
}
