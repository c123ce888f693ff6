/*
 * Chooses the fair-scheduler pool for jobs started from the calling thread by setting the
 * spark.scheduler.pool local property on a SparkContext. LOW and HIGH request priorities map to
 * their named pools, and any other priority maps to the default pool; clearLocalPool removes the
 * setting.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.thrift.core.RequestPriority;

import org.apache.spark.SparkContext;

public class SchedulerPool {
	public static final String DEFAULT_POOL_NAME = "default";
	
	public static final String LOW_PRIORITY_POOL_NAME = "low-priority";
	
	public static final String HIGH_PRIORITY_POOL_NAME = "high-priority";
	
	private static final String SPARK_SCHEDULER_POOL_PROP = "spark.scheduler.pool";
	
	private SchedulerPool() {
	}
	
	public static void setLocalPoolFromRequestPriority(SparkContext sparkContext, RequestPriority priority) {
		setLocalPool(sparkContext, getPoolName(priority));
	}
	
	public static void setLocalPool(SparkContext sparkContext, String poolName) {
		sparkContext.setLocalProperty(SPARK_SCHEDULER_POOL_PROP, poolName);
	}
	
	public static void clearLocalPool(SparkContext sparkContext) {
		// Setting null removes the local property, so later jobs from this thread fall back to
		// Spark's default pool.
		sparkContext.setLocalProperty(SPARK_SCHEDULER_POOL_PROP, null);
	}
	
	private static String getPoolName(RequestPriority priority) {
		switch(priority) {
		case LOW:
			return LOW_PRIORITY_POOL_NAME;
			
		case HIGH:
			return HIGH_PRIORITY_POOL_NAME;
			
		default:
			return DEFAULT_POOL_NAME;
		}
	}
}
