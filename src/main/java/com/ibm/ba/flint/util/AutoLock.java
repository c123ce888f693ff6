package com.ibm.ba.flint.util;

import java.util.concurrent.locks.Lock;

/**
 * Locks a lock (uninterruptibly) for the span of a try-with-resources block.
 */
public final class AutoLock implements AutoCloseable {

  private Lock lock;

  public AutoLock(Lock lock) {
    lock.lock();
    this.lock = lock;
  }

  /**
   * Unlocks once; later calls do nothing.
   */
  @Override
  public void close() {
    if (null != lock) {
      lock.unlock();
      lock = null;
    }
  }
}
