package com.ibm.ba.flint.spark;

import com.ibm.ba.flint.FlintRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up {@link SparkSessionExtensionsInjector} implementations on
 * the classpath. Creates and keeps a list of all such implementations.
 *
 * @see SparkSessionExtensionsInjector
 * @see ServiceLoader
 */
public class SparkSessionExtensionsInjectorRegistrar {

	private static final Logger LOGGER = LoggerFactory.getLogger(SparkSessionExtensionsInjectorRegistrar.class);
	
	private final List<SparkSessionExtensionsInjector> discovered = new ArrayList<>();

	/**
	 * Creates a new instance of this registrar and discovers all
	 * {@link SparkSessionExtensionsInjector} implementations on the classpath.
	 */
	public SparkSessionExtensionsInjectorRegistrar() {
		discoverInjectors();
	}
	
	/**
	 * Returns an immutable view of the {@link SparkSessionExtensionsInjector} instances registered.
	 * 
	 * @return an immutable view of the registered {@link SparkSessionExtensionsInjector} instances
	 */
	public List<SparkSessionExtensionsInjector> getDiscoveredInjectors() {
		return Collections.unmodifiableList(discovered);
	}
	
	private void discoverInjectors() {
		try {
			// Services are instantiated lazily during iteration, so a broken provider raises
			// ServiceConfigurationError in forEach, inside this try. Injectors already added
			// before the failure stay in the list, but the constructor then fails.
			final ServiceLoader<SparkSessionExtensionsInjector> loader = ServiceLoader.load(SparkSessionExtensionsInjector.class);
			loader.forEach(injector -> {
				// Keeps classpath discovery order; duplicates are not filtered.
				discovered.add(injector);
				LOGGER.info("SparkSessionExtensionsInjector ({}) registered successfully", injector.getClass().getSimpleName());
			});
		} catch (ServiceConfigurationError ex) { 
			throw new FlintRuntimeException("Failed to discover implementations of SparkSessionExtensionsInjector on classpath", ex);
		}
	}
	
}
