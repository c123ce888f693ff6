/*
 * Finds IUDFProvider implementations through java.util.ServiceLoader when constructed and, on
 * register, has each one add its functions to the Spark session of the given FlintEnv. One list
 * records the providers found and the other those that registered without an exception, and the
 * name getters report them in that order. A provider that fails to load or to register is logged
 * and skipped.
 */
package com.ibm.ba.flint.server.udf;

import com.ibm.ba.flint.server.FlintEnv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.spark.sql.UDFRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and registers collections of user defined functions.
 * 
 */
public class UDFRegistrar {

	private static final Logger LOGGER = LoggerFactory.getLogger(UDFRegistrar.class);
	
	private final List<IUDFProvider> discovered = new ArrayList<>();
	/**
	 * Holds only providers whose registerFunctions returned normally, once per successful register
	 * call.
	 */
	private final List<IUDFProvider> registered = new ArrayList<>();
	
	public UDFRegistrar() {
		discoverProviders();
	}
	
	private void discoverProviders() {
		final ServiceLoader<IUDFProvider> loader = ServiceLoader.load(IUDFProvider.class);
		final Iterator<IUDFProvider> iter = loader.iterator();
		while(iter.hasNext()) {
			try {
				discovered.add(iter.next());
			} catch (ServiceConfigurationError ex) {
				LOGGER.error("Failed to load UDF provider", ex);
			}
		}
	}
	
	public List<String> getDiscoveredProviderNames() {
		return discovered.stream().map(IUDFProvider::getName).collect(Collectors.toList());
	}
	
	public List<String> getRegisteredProviderNames() {
		return registered.stream().map(IUDFProvider::getName).collect(Collectors.toList());
	}
	
	public void register(FlintEnv env) {
		discovered.forEach(p -> tryRegisterFunctions(p, env));
	}
	
	private void tryRegisterFunctions(IUDFProvider provider, FlintEnv env) {
		UDFRegistration udf = env.getSparkSession().udf();
		try {
			provider.registerFunctions(udf);
			registered.add(provider);
			LOGGER.info("UDF provider ({}) registered its functions successfully.", provider.getName());
		} catch(Exception ex) {
			// Functions the provider registered before throwing are not removed here; the provider
			// is only left out of the registered list.
			LOGGER.error("UDF provider ({}) failed to register its functions. Skipping...", provider.getName(), ex);
		}
	}
}
