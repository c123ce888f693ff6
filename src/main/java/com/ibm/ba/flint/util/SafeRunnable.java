package com.ibm.ba.flint.util;

import java.util.function.Consumer;

/**
 * Runnables that never throw, so that a scheduled executor keeps running them after a failure.
 */
public final class SafeRunnable {

  private SafeRunnable() {
  }

  /**
   * Returns a runnable that runs {@code task} and passes anything it throws to {@code handler}.
   * Nothing is rethrown, not even from the handler.
   */
  public static Runnable wrapWithHandler(Runnable task, Consumer<? super Throwable> handler) {
    return () -> {
      try {
        task.run();
      } catch (Throwable t) {
        try {
          handler.accept(t);
        } catch (Throwable ignored) {
          // the handler's own failure must not stop the schedule either
        }
      }
    };
  }
}
