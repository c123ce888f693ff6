package com.ibm.ba.flint.spark;

import java.util.Objects;
import java.util.Optional;

import org.apache.spark.SparkEnv;

/**
 * A generic component of the {@link SparkEnv} class with a well-defined lifecycle (e.g. for some auxiliary services).
 * 
 * <p>Instances of this interface should be registered as {@link java.util.ServiceLoader}
 * services, in order to allow Flint to initialize them. They'll then be registered
 * to {@link SparkEnv} and can be retrieved by calling {@link SparkEnvComponent#get(SparkEnv, Class)}.
 *
 * <p>When {@link SparkEnv} components are used within an application built on Flint, the AspectJ
 * aspects packaged in <tt>flint-spark-aspects</tt> have to be activated in that application.
 */
public interface SparkEnvComponent {
	
	/**
	 * Retrieves a registered {@link SparkEnvComponent} by type.
	 * 
	 * @param env the {@link SparkEnv} from which the component is retrieved
	 * @param type the type of the component
	 * @return the instance, or an empty {@link Optional} if there is no such component instance
	 * @throws NullPointerException if given environment is null
	 * @throws IllegalArgumentException if given environment does not implement {@link ExtendedSparkEnv}
	 */
	public static <T extends SparkEnvComponent> Optional<T> get(final SparkEnv env, final Class<T> type) {
		// The null check comes first so a null environment fails with NullPointerException rather
		// than IllegalArgumentException.
		Objects.requireNonNull(env, "SparkEnv must not be null");
		// Only SparkEnv instances woven by AspectJ carry the ExtendedSparkEnv mixin; a plainly
		// constructed SparkEnv fails here.
		if(!(env instanceof ExtendedSparkEnv)) {
			throw new IllegalArgumentException("SparkEnv does not implement ExtendedSparkEnv - is AspectJ enabled?");
		}
		return ((ExtendedSparkEnv) env).getComponent(type);
	}

	/**
	 * Causes this component to initialize itself. This method is called
	 * by right after an instance of {@link ExtendedSparkEnv} is created 
	 * if this component was discovered on the classpath as {@link java.util.ServiceLoader} service.
	 * 
	 * <p>If this method raises an exception, the component instance will <b>not</b> be registered
	 * to the {@link ExtendedSparkEnv} instance.
	 * 
	 * @param env the {@link ExtendedSparkEnv} instance in which this component is used
	 * @throws RuntimeException if initialization of the component instance fails
	 */
	public void initialize(SparkEnv env);
	
	/**
	 * Causes this component to free all resources it has used, and unregister
	 * itself from the {@link ExtendedSparkEnv} it was registered to.
	 * Called by {@link ExtendedSparkEnv} when shutting down.
	 * 
	 * <p>Important: Even if this method fails with an exception,  this component instance should
	 * try to free most resources and unregister. If several instances of {@link ExtendedSparkEnv}
	 * have been created in the same JVM, this instance of the component cannot be reused / re-added.
	 * 
	 * @throws RuntimeException if this component fails to fully terminate in an orderly manner
	 */
	public void terminate();
	
}
