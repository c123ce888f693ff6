package com.ibm.ba.flint.spark;

import org.apache.spark.sql.SparkSessionExtensions;

/**
 * Allows to hook into safely into the process of extension handling in a {@link org.apache.spark.sql.SparkSession}.
 * These implementations are registered via {@link java.util.ServiceLoader} on the classpath.
 *
 * @see SparkSessionExtensions
 */
@FunctionalInterface
public interface SparkSessionExtensionsInjector {
	
	/**
	 * Registers one or more extensions to Spark's internal handling of data.
	 * 
	 * @param extensions the extensions injection target provided by Spark
	 */
	public void injectExtensions(SparkSessionExtensions extensions);

}
