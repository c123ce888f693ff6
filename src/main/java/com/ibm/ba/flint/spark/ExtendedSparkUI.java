package com.ibm.ba.flint.spark;

import java.util.Optional;

import org.apache.spark.ui.SparkUI;

/**
 * Encapsulates the discovery and lifecycle of {@link SparkUIComponent}s.
 * 
 * <p>This interface is intended to <b>ONLY</b> be implemented and added as mixin to {@link SparkUI}
 * instances by AspectJ. Any attempt to access the interface at runtime from an externally 
 * constructed instance of {@link SparkUI} will result in an {@link IllegalArgumentException}.
 *
 * @see SparkUIComponent
 */
public interface ExtendedSparkUI {
	
	/**
	 * Causes the {@link SparkUI} instance itself to scan for service implementations on its classpath and initialize them accordingly.
	 */
	public void discoverAndInitializeComponents(SparkUI ui);
	
	/**
	 * Causes all registered {@link SparkUIComponent}s to be terminated and unregistered accordingly. 
	 */
	public void terminateComponentsQuietly();
	
	/**
	 * Retrieves a registered {@link SparkUIComponent} by type.
	 * 
	 * @param type the type of the component
	 * @return the instance, or an empty {@link Optional} if there is no such component instance
	 */
	public <T extends SparkUIComponent> Optional<T> getComponent(Class<T> type);

}
