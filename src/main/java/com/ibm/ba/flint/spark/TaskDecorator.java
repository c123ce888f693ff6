package com.ibm.ba.flint.spark;

import com.ibm.ba.flint.util.xfun.XFunction0;

import java.util.Properties;

import org.apache.spark.SparkEnv;

/**
 * Allows task creation methods to be decorated.
 * Should be used by classes seeking to hook into specifically Flint task's
 * execution lifecycle, e.g. to:
 * <ul>
 *   <li>Register listeners e.g. for logging at the start/end of execution</li>
 *   <li>Delay the execution until a certain condition is met</li>
 *   <li>Provide a custom (future task, cancellation) implementation</li>
 * </ul>
 * 
 * @param <R> the task's return type
 * @param <E> the task's exception type
 * @see TaskDecoratorRegistrar
 */
@FunctionalInterface
public interface TaskDecorator<R,E extends Throwable> {

	/**
	 * Returns the given task unchanged, ignoring the properties and environment.
	 */
	public static <R,E extends Throwable> TaskDecorator<R, E> identity() {
		return (r, d, e) -> r;
	}
		
	/**
	 * Decorates a task creation method.
	 *  
	 * @param task the (previously decorated) task creation method
	 * @param taskProps the Spark task's properties
	 * @param sparkEnv the application's {@link SparkEnv} instance
	 * @return the own decorated task creation method
	 */
	public XFunction0<R,E> decorate(XFunction0<R,E> task, Properties taskProps, SparkEnv sparkEnv);
	
}
