/*
 * Cache key made of an ordered array of sub-keys, compared element by element.
 */
package com.ibm.ba.flint.server.query;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

class CompoundCacheKey implements CacheKey {

  private final CacheKey[] elements;
  private final int cachedHashCode;

  public CompoundCacheKey(CacheKey... elements) {
    Objects.requireNonNull(elements);
    this.elements = elements;
    // The hash is computed once here and returned by hashCode.
    cachedHashCode = new HashCodeBuilder().append(elements)
      .toHashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof CompoundCacheKey)) {
      return false;
    } else {
      CompoundCacheKey other = (CompoundCacheKey)o;
      // Order and nesting matter: (a, b) does not equal (b, a), and ((a, b), c) differs from (a,
      // b, c) because the arrays differ in length.
      return Arrays.equals(elements, other.elements);
    }
  }

  @Override
  public int hashCode() {
    return cachedHashCode;
  }

  @Override
  public String toString() {
    return Arrays.toString(elements);
  }

}
