/*
 * Uses AspectJ to give every SparkEnv its own component registry. The mixin makes each instance an
 * ExtendedSparkEnv. Advice after the constructor loads and initializes SparkEnvComponent services,
 * and advice before stop terminates them. A component whose initialize throws a runtime exception
 * is logged and left out.
 */
package com.ibm.ba.flint.spark.aspects;

import com.ibm.ba.flint.spark.ExtendedSparkEnv;
import com.ibm.ba.flint.spark.SparkEnvComponent;

import org.apache.spark.SparkEnv;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareMixin;

/**
 * Mixes {@link ExtendedSparkEnv} into {@link SparkEnv}: its {@link SparkEnvComponent}s are
 * initialized once the environment is created, and terminated when it stops.
 */
@Aspect
public class SparkEnvAspect {

	@DeclareMixin("org.apache.spark.SparkEnv")
	public static ExtendedSparkEnv createExtendedSparkEnv() {
		return new Components();
	}

	/**
	 * The cast holds because the mixin adds ExtendedSparkEnv to every SparkEnv. This runs only
	 * after the constructor returns.
	 */
	@AfterReturning("execution(org.apache.spark.SparkEnv.new(..)) && this(env)")
	public void afterCreate(final SparkEnv env) {
		((ExtendedSparkEnv) env).discoverAndInitializeComponents(env);
	}

	/**
	 * Components terminate before the body of stop runs. Their runtime failures are logged and not
	 * rethrown.
	 */
	@Before("execution(void org.apache.spark.SparkEnv.stop()) && this(env)")
	public void beforeStop(final SparkEnv env) {
		((ExtendedSparkEnv) env).terminateComponentsQuietly();
	}

	static class Components extends ComponentRegistry<SparkEnv, SparkEnvComponent> implements ExtendedSparkEnv {

		Components() {
			super(SparkEnvComponent.class);
		}

		@Override
		protected void initialize(final SparkEnvComponent component, final SparkEnv env) {
			component.initialize(env);
		}

		@Override
		protected void terminate(final SparkEnvComponent component) {
			component.terminate();
		}

	}

}
