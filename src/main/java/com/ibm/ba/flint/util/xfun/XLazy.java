package com.ibm.ba.flint.util.xfun;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe lazy value. The factory runs once, on the first {@link #get()}; its result or
 * failure is kept and returned or rethrown by every later call. Threads that arrive while it runs
 * wait, and that wait can be interrupted.
 *
 * @param <R> the value type
 * @param <E> the exception type of the factory
 */
public class XLazy<R, E extends Throwable> {

  private final ReentrantLock lock = new ReentrantLock();
  private XFunction0<? extends R, ? extends E> factory;
  private R value;
  private Throwable error;
  // Written after value/error, so reading it first makes them visible.
  private volatile boolean done;

  public XLazy(XFunction0<? extends R, ? extends E> factory) {
    this.factory = factory;
  }

  @SuppressWarnings("unchecked")
  public R get() throws E, InterruptedException {
    if (!done) {
      lock.lockInterruptibly();
      try {
        if (!done) {
          try {
            value = factory.call();
          } catch (Throwable t) {
            error = t;
          }
          // Released so that what the factory captured can be collected.
          factory = null;
          done = true;
        }
      } finally {
        lock.unlock();
      }
    }
    if (null != error) {
      throw (E) error;
    }
    return value;
  }

  /**
   * @return whether the value was built successfully; never blocks or starts the factory
   */
  public boolean isSet() {
    return done && null == error;
  }

  /**
   * @return whether the factory failed; never blocks or starts the factory
   */
  public boolean hasError() {
    return done && null != error;
  }
}
