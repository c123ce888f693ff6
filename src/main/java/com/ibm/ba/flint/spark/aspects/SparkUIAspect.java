/*
 * Gives every SparkUI the ExtendedSparkUI interface through an AspectJ mixin whose delegate is a
 * Components registry. Two advices then use that interface: once a SparkUI constructor returns,
 * the UI discovers and initializes its components with itself as the argument, and just before
 * stop() runs those components are terminated. Both advices cast the UI to ExtendedSparkUI, and
 * that cast only holds because of the mixin.
 */
package com.ibm.ba.flint.spark.aspects;

import com.ibm.ba.flint.spark.ExtendedSparkUI;
import com.ibm.ba.flint.spark.SparkUIComponent;

import org.apache.spark.ui.SparkUI;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareMixin;

/**
 * Mixes {@link ExtendedSparkUI} into {@link SparkUI}: its {@link SparkUIComponent}s are
 * initialized once the UI is set up, and terminated when it stops.
 */
@Aspect
public class SparkUIAspect {

	@DeclareMixin("org.apache.spark.ui.SparkUI")
	public static ExtendedSparkUI createExtendedSparkUI() {
		// Each call builds a new registry, so a registry is never shared between calls.
		return new Components();
	}

	@AfterReturning("execution(org.apache.spark.ui.SparkUI.new(..)) && this(ui)")
	public void afterCreate(final SparkUI ui) {
		((ExtendedSparkUI) ui).discoverAndInitializeComponents(ui);
	}

	@Before("execution(void org.apache.spark.ui.SparkUI.stop()) && this(ui)")
	public void beforeStop(final SparkUI ui) {
		((ExtendedSparkUI) ui).terminateComponentsQuietly();
	}

	static class Components extends ComponentRegistry<SparkUI, SparkUIComponent> implements ExtendedSparkUI {

		Components() {
			super(SparkUIComponent.class);
		}

		@Override
		protected void initialize(final SparkUIComponent component, final SparkUI ui) {
			component.initialize(ui);
		}

		@Override
		protected void terminate(final SparkUIComponent component) {
			component.terminate();
		}

	}

}
