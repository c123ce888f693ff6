package com.ibm.ba.flint.util.xfun;

/**
 * A runnable that may throw {@code E}.
 *
 * @param <E> the exception type
 */
@FunctionalInterface
public interface XRunnable<E extends Throwable> {

  void run() throws E;

  /**
   * Returns {@code r} as is; the class only pins the exception type for inference.
   */
  static <E extends Throwable> XRunnable<E> make(XRunnable<E> r, Class<E> exceptionType) {
    return r;
  }

  /**
   * Returns a function that runs this runnable and returns {@code null}.
   */
  default XFunction0<Void, E> toXFunction0() {
    return () -> {
      run();
      return null;
    };
  }
}
