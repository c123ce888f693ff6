package com.ibm.ba.flint.spark;

import com.ibm.ba.flint.FlintRuntimeException;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up {@link TaskDecorator} implementations on
 * the classpath. Creates and keeps a chain of all such implementations.
 */
public class TaskDecoratorRegistrar {

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskDecoratorRegistrar.class);
	
	private final TaskDecoratorChain decoratorChain = new TaskDecoratorChain();

	/**
	 * Creates a new instance of this registrar and discovers all
	 * {@link TaskDecorator} implementations on the classpath.
	 */
	public TaskDecoratorRegistrar() {
		discoverDecorators();
	}
	
	/**
	 * Returns the chain of the {@link TaskDecorator} instances registered.
	 * 
	 * @return the chain of the registered {@link TaskDecorator} instances
	 */
	public TaskDecoratorChain getDecoratorChain() {
		return decoratorChain;
	}
	
	private void discoverDecorators() {
		try {
			// Raw type because ServiceLoader cannot carry generic arguments.
			final ServiceLoader<TaskDecorator> loader = ServiceLoader.load(TaskDecorator.class);
			loader.forEach(d -> {
				// addLast keeps classpath order, so the decorator discovered last ends up
				// outermost. A provider failing to load aborts the constructor with
				// FlintRuntimeException.
				decoratorChain.addLast(d);
				LOGGER.info("TaskDecorator ({}) registered successfully", d.getClass().getSimpleName());
			});
		} catch (ServiceConfigurationError ex) { 
			throw new FlintRuntimeException("Failed to discover implementations of TaskDecorator on classpath", ex);
		}
	}
	
}
