package com.ibm.ba.flint.spark.aspects;

import com.ibm.ba.flint.spark.LocalSQLExecutionListener;
import com.ibm.ba.flint.spark.SQLExecutionListener;

import java.time.Instant;

import org.apache.spark.sql.execution.QueryExecution;
import org.apache.spark.sql.execution.SQLExecution;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import scala.Function0;

/**
 * Notifies the {@link LocalSQLExecutionListener} of the current thread when an SQL execution starts
 * (once its execution id is set) and ends.
 */
@Aspect
public class SQLExecutionAspect {

	@Around("execution(* org.apache.spark.sql.execution.SQLExecution$.withNewExecutionId(..)) && args(qe, *, body)")
	public Object aroundWithNewExecutionId(final ProceedingJoinPoint pjp, final QueryExecution qe, final Function0<?> body) throws Throwable {
		final Object[] args = pjp.getArgs();
		// the body runs on this thread after the execution id was set as local property
		args[2] = (Function0<Object>) () -> {
			final SQLExecutionListener listener = LocalSQLExecutionListener.get();
			if (null == listener) {
				return body.apply();
			}
			final String executionId = qe.sparkSession().sparkContext().getLocalProperty(SQLExecution.EXECUTION_ID_KEY());
			listener.onExecutionStart(executionId, qe, Instant.now());
			try {
				return body.apply();
			} finally {
				listener.onExecutionEnd(executionId, Instant.now());
			}
		};
		return pjp.proceed(args);
	}

}
