package com.ibm.ba.flint.spark;

import java.time.Instant;

import org.apache.spark.sql.execution.QueryExecution;

/**
 * Allows listeners to be notified on the start/end of SQL query execution.
 * 
 * Register your listener by calling
 * <code>LocalSQLExecutionListener.set(listener)</code>
 */
public interface SQLExecutionListener {
	
	
	
	/**
	 * Notifies this listener that SQL query execution will begin.
	 * 
	 * @param executionId the execution ID of the SQL query
	 * @param queryExecution the corresponding Spark query execution
	 * @param startTime a timestamp for the time of notification
	 */
	public void onExecutionStart(String executionId, QueryExecution queryExecution, Instant startTime);
	
	
	/**
	 * Notifies this listener that SQL query execution has ended.
	 * 
	 * @param executionId the execution ID of the SQL query
	 * @param endTime a timestamp for the time of notification
	 */
	public void onExecutionEnd(String executionId, Instant endTime);
	
}
