package com.ibm.ba.flint.util;

/**
 * An object whose use is tracked by a reference count.
 */
public interface RefCounted {

  int getRefCount();

  /**
   * @return the new count
   */
  int incrementRefCount();

  /**
   * @return the new count
   */
  int decrementRefCount();
}
