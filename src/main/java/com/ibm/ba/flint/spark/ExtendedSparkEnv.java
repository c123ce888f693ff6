package com.ibm.ba.flint.spark;

import java.util.Optional;

import org.apache.spark.SparkEnv;

/**
 * Encapsulates the discovery and lifecycle of {@link SparkEnvComponent}s.
 * 
 * <p>This interface is intended to <b>ONLY</b> be implemented and added as mixin to {@link SparkEnv}
 * instances by AspectJ. Any attempt to access the interface at runtime from an externally 
 * constructed instance of {@link SparkEnv} will result in an {@link IllegalArgumentException}.
 *
 * @see SparkEnvComponent
 */
public interface ExtendedSparkEnv {
	
	/**
	 * Causes the {@link SparkEnv} instance itself to scan for service
	 * implementations on its classpath, and initialize them accordingly.
	 */
	public void discoverAndInitializeComponents(SparkEnv env);
	
	/**
	 * Causes all registered {@link SparkEnvComponent}s to be terminated
	 * and unregistered accordingly. 
	 */
	public void terminateComponentsQuietly();
	
	/**
	 * Retrieves a registered {@link SparkEnvComponent} by type.
	 * 
	 * @param type the type of the component
	 * @return the instance, or an empty {@link Optional} if there is no such component instance
	 */
	public <T extends SparkEnvComponent> Optional<T> getComponent(Class<T> type);

}
