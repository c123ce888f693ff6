package com.ibm.ba.flint.spark.aspects;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers components of type {@code C} as {@link ServiceLoader} services, initializes them for
 * their owner {@code O}, and keeps those whose initialization succeeded until they are terminated.
 *
 * @param <O> the owner type (the Spark instance the components are mixed into)
 * @param <C> the component type
 */
abstract class ComponentRegistry<O, C> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ComponentRegistry.class);

	private final Class<C> type;

	private final List<C> components = new CopyOnWriteArrayList<>();

	ComponentRegistry(final Class<C> type) {
		this.type = type;
	}

	protected abstract void initialize(C component, O owner);

	protected abstract void terminate(C component);

	public synchronized void discoverAndInitializeComponents(final O owner) {
		for(C component : ServiceLoader.load(type)) {
			try {
				initialize(component, owner);
				components.add(component);
				LOGGER.info("{} ({}) registered successfully", type.getSimpleName(), component.getClass().getSimpleName());
			} catch (RuntimeException ex) {
				LOGGER.error("{} ({}) failed to initialize and was not registered", type.getSimpleName(), component.getClass().getSimpleName(), ex);
			}
		}
	}

	public synchronized void terminateComponentsQuietly() {
		for(C component : components) {
			try {
				terminate(component);
			} catch (RuntimeException ex) {
				LOGGER.warn("{} ({}) failed to terminate", type.getSimpleName(), component.getClass().getSimpleName(), ex);
			}
		}
		components.clear();
	}

	public <T extends C> Optional<T> getComponent(final Class<T> componentType) {
		return components.stream().filter(componentType::isInstance).map(componentType::cast).findFirst();
	}

}
