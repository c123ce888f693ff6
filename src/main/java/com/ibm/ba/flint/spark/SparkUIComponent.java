package com.ibm.ba.flint.spark;

import java.util.Objects;
import java.util.Optional;

import org.apache.spark.ui.SparkUI;

/**
 * A generic component of the {@link SparkUI} class with a well-defined lifecycle (e.g. for some auxiliary services).
 * 
 * <p>Instances of this interface should be registered as {@link java.util.ServiceLoader}
 * services, in order to allow Flint to initialize them. They'll then be registered
 * to {@link SparkUI} and can be retrieved by calling {@link SparkUIComponent#get(SparkUI, Class)}.
 *
 * <p>When {@link SparkUI} components are used within an application built on Flint, the AspectJ
 * aspects packaged in <tt>flint-spark-aspects</tt> have to be activated in that application.
 */
public interface SparkUIComponent {
	
	/**
	 * Retrieves a registered {@link SparkUIComponent} by type.
	 * 
	 * @param ui the {@link SparkUI} from which the component is retrieved
	 * @param type the type of the component
	 * @return the instance, or an empty {@link Optional} if there is no such component instance
	 * @throws NullPointerException if given UI is null
	 * @throws IllegalArgumentException if given UI does not implement {@link ExtendedSparkUI}
	 */
	public static <T extends SparkUIComponent> Optional<T> get(final SparkUI ui, final Class<T> type) {
		// The null check comes first so a null UI fails with NullPointerException rather than
		// IllegalArgumentException.
		Objects.requireNonNull(ui, "SparkUI must not be null");
		// Only SparkUI instances woven by AspectJ carry the ExtendedSparkUI mixin; a plainly
		// constructed SparkUI fails here.
		if(!(ui instanceof ExtendedSparkUI)) {
			throw new IllegalArgumentException("SparkUI does not implement ExtendedSparkUI - is AspectJ enabled?");
		}
		return ((ExtendedSparkUI) ui).getComponent(type);
	}

	/**
	 * Causes this component to initialize itself. This method is called
	 * by right after an instance of {@link ExtendedSparkUI} is created 
	 * if this component was discovered on the classpath as {@link java.util.ServiceLoader} service.
	 * 
	 * <p>If this method raises an exception, the component instance will <b>not</b> be registered
	 * to the {@link ExtendedSparkUI} instance.
	 * 
	 * @param ui the {@link ExtendedSparkUI} instance in which this component is used
	 * @throws RuntimeException if initialization of the component instance fails
	 */
	public void initialize(SparkUI ui);
	
	/**
	 * Causes this component to free all resources it has used, and unregister
	 * itself from the {@link ExtendedSparkUI} it was registered to.
	 * Called by {@link ExtendedSparkUI} when shutting down.
	 * 
	 * <p>Important: Even if this method fails with an exception,  this component instance should
	 * try to free most resources and unregister. If several instances of {@link ExtendedSparkUI}
	 * have been created in the same JVM, this instance of the component cannot be reused / re-added.
	 * 
	 * @throws RuntimeException if this component fails to fully terminate in an orderly manner
	 */
	public void terminate();
	
}
