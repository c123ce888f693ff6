/*
 * Converts Java maps, lists and iterators into Scala collections, and wraps Java lambdas as Scala
 * functions of zero to three arguments. The nested Func interfaces are functional interfaces, so
 * Java lambdas fit them. Each toScalaFunction overload extends the matching Scala AbstractFunction
 * and forwards apply to the wrapped lambda.
 */
package com.ibm.ba.flint.spark;

import java.util.List;

import scala.Function0;
import scala.Function1;
import scala.Function2;
import scala.Function3;
import scala.Predef;
import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.SeqLike;
import scala.collection.immutable.Map;
import scala.collection.mutable.Buffer;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction2;
import scala.runtime.AbstractFunction3;

/**
 * Utilities related to Scala/ Java interoperability.
 *
 */
public class ScalaUtils {

	private ScalaUtils() {
		// No clients
	}
	
	/**
	 * Wraps the Java map as a mutable Scala map first. toMap with Predef.conforms then builds a
	 * new immutable Scala map from its entries, so later changes to the Java map are not reflected
	 * in the result.
	 */
	public static <K,V> Map<K, V> toScalaImmutableMap(final java.util.Map<K, V> map) {
		return JavaConverters
			.mapAsScalaMapConverter(map)
			.asScala()
			.toMap(Predef.conforms());
	}
	
	/**
	 * The returned Buffer is a view backed by the given list, so a change made through either one
	 * shows in the other.
	 */
	public static <T> Buffer<T> toScalaBuffer(final List<T> list) {
		return JavaConverters
			.asScalaBufferConverter(list)
			.asScala();
	}
	
	/**
	 * Wraps the Java iterator rather than copying it, so advancing the Scala iterator advances the
	 * same underlying iterator.
	 */
	public static <T> Iterator<T> toScalaIterator(final java.util.Iterator<T> iter) {
		return JavaConverters
			.asScalaIteratorConverter(iter)
			.asScala();
	}
	
	public static <T,R> Seq<T> asSeq(final SeqLike<T,R> seqLike) {
		return seqLike.toSeq();
	}
	
	/**
	 * The wrapped func runs again on every apply call and its result is not cached.
	 */
	public static <R> Function0<R> toScalaFunction(final Func0<R> func) {
		return new AbstractFunction0<R>() {
			@Override
			public R apply() {
				return func.apply();
			}
		};
	}
	
	public static <T1,R> Function1<T1,R> toScalaFunction(final Func1<T1, R> func) {
		return new AbstractFunction1<T1, R>() {
			@Override
			public R apply(T1 a1) {
				return func.apply(a1);
			}
		};
	}
	
	public static <T1,T2,R> Function2<T1, T2,R> toScalaFunction(final Func2<T1, T2, R> func) {
		return new AbstractFunction2<T1, T2, R>() {
			@Override
			public R apply(T1 a1, T2 a2) {
				return func.apply(a1, a2);
			}
		};
	}

	public static <T1,T2,T3,R> Function3<T1, T2, T3,R> toScalaFunction(final Func3<T1, T2, T3, R> func) {
		return new AbstractFunction3<T1, T2, T3, R>() {
			@Override
			public R apply(T1 a1, T2 a2, T3 a3) {
				return func.apply(a1, a2, a3);
			}
		};
	}
	
	@FunctionalInterface
	public static interface Func0<R> {
		public R apply();
	}
	
	@FunctionalInterface
	public static interface Func1<T1,R> {
		public R apply(T1 a1);
	}
	
	@FunctionalInterface
	public static interface Func2<T1,T2,R> {
		public R apply(T1 a1, T2 a2);
	}
	
	@FunctionalInterface
	public static interface Func3<T1,T2,T3,R> {
		public R apply(T1 a1, T2 a2, T3 a3);
	}
	
}
