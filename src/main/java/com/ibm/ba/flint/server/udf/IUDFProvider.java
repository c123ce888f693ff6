package com.ibm.ba.flint.server.udf;

import org.apache.spark.sql.UDFRegistration;

/**
 * Interface to be implemented by classes that add support for user-defined functions.
 * 
 */
public interface IUDFProvider {
	
	/**
	 * @return Name of the function group
	 */
	public String getName();
	
	/**
	 * Called after discovering the UDF provider. Must register its functions with the given registration.
	 * 
	 * @param registration the UDF registration of the spark session
	 */
	public void registerFunctions(UDFRegistration registration);
}
