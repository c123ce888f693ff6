package com.ibm.ba.flint.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Tries to lock a lock within a timeout for the span of a try-with-resources block. Callers check
 * {@link #wasAcquired()}; close unlocks only what was acquired.
 */
public final class AutoTryLock implements AutoCloseable {

  private final boolean acquired;
  private Lock lock;

  /**
   * An interrupt while waiting counts as not acquired; the thread's interrupt flag is restored.
   */
  public AutoTryLock(Lock lock, long timeout, TimeUnit unit) {
    boolean locked = false;
    try {
      locked = lock.tryLock(timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    this.acquired = locked;
    this.lock = locked ? lock : null;
  }

  public boolean wasAcquired() {
    return acquired;
  }

  @Override
  public void close() {
    if (null != lock) {
      lock.unlock();
      lock = null;
    }
  }
}
