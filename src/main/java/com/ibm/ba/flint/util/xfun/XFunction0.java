package com.ibm.ba.flint.util.xfun;

/**
 * A function without arguments that may throw {@code E}.
 *
 * @param <R> the result type
 * @param <E> the exception type
 */
@FunctionalInterface
public interface XFunction0<R, E extends Throwable> {

  R call() throws E;

  /**
   * Returns {@code f} as is; the class only pins the exception type for inference.
   */
  static <R, E extends Throwable> XFunction0<R, E> make(XFunction0<R, E> f, Class<E> exceptionType) {
    return f;
  }

  /**
   * Returns a runnable that calls this function and discards the result.
   */
  default XRunnable<E> toXRunnable() {
    return this::call;
  }
}
