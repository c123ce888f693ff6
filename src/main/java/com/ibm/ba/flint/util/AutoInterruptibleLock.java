package com.ibm.ba.flint.util;

import java.util.concurrent.locks.Lock;

/**
 * Locks a lock interruptibly for the span of a try-with-resources block.
 */
public final class AutoInterruptibleLock implements AutoCloseable {

  private Lock lock;

  /**
   * @throws InterruptedException if interrupted while waiting; nothing is held then
   */
  public AutoInterruptibleLock(Lock lock) throws InterruptedException {
    lock.lockInterruptibly();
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
