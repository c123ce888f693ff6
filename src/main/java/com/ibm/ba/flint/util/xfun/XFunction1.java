package com.ibm.ba.flint.util.xfun;

/**
 * A function of one argument that may throw {@code E}.
 *
 * @param <R> the result type
 * @param <T> the argument type
 * @param <E> the exception type
 */
@FunctionalInterface
public interface XFunction1<R, T, E extends Throwable> {

  R call(T arg) throws E;
}
