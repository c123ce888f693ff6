/*
 * Holds an ordered list of task decorators and folds them over a task. The first decorator wraps
 * the raw task, and each later one wraps the result of the one before it. The last decorator in
 * the list therefore becomes the outermost layer.
 */
package com.ibm.ba.flint.spark;

import com.ibm.ba.flint.util.xfun.XFunction0;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.SparkEnv;

/**
 * Based on {@link TaskDecorator}s registered by {@link TaskDecoratorRegistrar},
 * composes decorated run tasks.
 */
public class TaskDecoratorChain {
	
	private final LinkedList<TaskDecorator<?, ? extends Throwable>> decorators = new LinkedList<>();
	
	public int size() {
		return decorators.size();
	}
	
	/**
	 * Putting a decorator first makes it the innermost wrapper, the one applied closest to the
	 * task.
	 */
	public void addFirst(final TaskDecorator<?, ? extends Throwable> decorator) {
		Objects.requireNonNull(decorator);
		decorators.addFirst(decorator);
	}
	
	public void addLast(final TaskDecorator<?, ? extends Throwable> decorator) {
		Objects.requireNonNull(decorator);
		decorators.addLast(decorator);
	}
	
	@SuppressWarnings("unchecked")
	public <R, E extends Throwable> XFunction0<R, E> decorate(
		XFunction0<R,E> task,
		Properties taskProps, 
		SparkEnv sparkEnv
	) {
		// All three arguments are checked before any decorator runs; with an empty chain the task
		// is returned unchanged.
		Objects.requireNonNull(task);
		Objects.requireNonNull(taskProps);
		Objects.requireNonNull(sparkEnv);
		
		XFunction0<R,E> decorated = task;
		for(TaskDecorator<?, ? extends Throwable> d : decorators) {
			// TODO: Eliminate unchecked cast
			decorated = ((TaskDecorator<R,E>) d).decorate(decorated, taskProps, sparkEnv);
		}
		return decorated;
	}

	@Override
	public String toString() {
		// Lists the decorators' simple class names, joined by commas in chain order.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(
				"decorators",
				decorators.stream().map(d -> d.getClass().getSimpleName()).collect(Collectors.joining(","))
			)
			.toString();
	}
	
}
