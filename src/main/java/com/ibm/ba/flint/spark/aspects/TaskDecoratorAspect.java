package com.ibm.ba.flint.spark.aspects;

import com.ibm.ba.flint.spark.TaskDecoratorRegistrar;

import org.apache.spark.SparkEnv;
import org.apache.spark.scheduler.Task;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Runs every Spark task through the chain of {@link com.ibm.ba.flint.spark.TaskDecorator}s, with
 * the task's local properties and the {@link SparkEnv} of the executor.
 */
@Aspect
public class TaskDecoratorAspect {

	/** One registrar per JVM, created when the first task runs. */
	private static final TaskDecoratorRegistrar REGISTRAR = new TaskDecoratorRegistrar();

	@Around("execution(* org.apache.spark.scheduler.Task.run(..)) && this(task)")
	public Object aroundRun(final ProceedingJoinPoint pjp, final Task<?> task) throws Throwable {
		return REGISTRAR.getDecoratorChain().decorate(pjp::proceed, task.localProperties(), SparkEnv.get()).call();
	}

}
