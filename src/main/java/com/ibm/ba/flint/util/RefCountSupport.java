package com.ibm.ba.flint.util;

/**
 * A reference count starting at zero. Not thread-safe; the owner serializes calls.
 */
public class RefCountSupport implements RefCounted {

  private int refCount;

  @Override
  public int getRefCount() {
    return refCount;
  }

  @Override
  public int incrementRefCount() {
    return ++refCount;
  }

  /**
   * @throws IllegalStateException if the count is already zero
   */
  @Override
  public int decrementRefCount() {
    if (0 == refCount) {
      throw new IllegalStateException("Reference count is already zero");
    }
    return --refCount;
  }
}
