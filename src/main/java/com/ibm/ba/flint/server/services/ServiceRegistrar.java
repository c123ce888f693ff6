/*
 * Finds every IServiceProvider through ServiceLoader when constructed, registers the ones that
 * accept the server environment into a shared multiplexed Thrift processor, and later shuts down
 * only those that were registered. Two lists hold the state: discovered, filled once in the
 * constructor, and registered, filled by initializeAndRegister in discovery order. Callers are
 * expected to call initializeAndRegister before terminateRegistered, since otherwise there is
 * nothing to terminate.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.thrift.TMultiplexedProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistrar {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRegistrar.class);

  /**
   * Catches each failure so that one provider's error cannot stop the remaining providers from
   * being terminated.
   */
  private static void terminateQuietly(final IServiceProvider service) {
    try {
      service.terminate();
    } catch (Exception ex) {
      LOGGER.error("Flint service ({}) terminated with error", service.getName(), ex);
    }
  }

  private final List<IServiceProvider> discovered = new ArrayList<>();
  private final List<IServiceProvider> registered = new ArrayList<>();

  /**
   * Discovery runs eagerly, so getDiscoveredServiceNames is meaningful right after construction.
   */
  public ServiceRegistrar() {
    discoverProviders();
  }

  private void discoverProviders() {
    final ServiceLoader<IServiceProvider> loader = ServiceLoader.load(IServiceProvider.class);
    final Iterator<IServiceProvider> iter = loader.iterator();

    while (iter.hasNext()) {
      // A provider that cannot be instantiated raises ServiceConfigurationError from next(); it is
      // logged and left out, and loading continues with the rest.
      try {
        discovered.add(iter.next());
      } catch (ServiceConfigurationError ex) {
        LOGGER.error("Failed to load service provider", ex);
      }
    }
  }

  public List<String> getDiscoveredServiceNames() {
    return discovered.stream().map(IServiceProvider::getName)
        .collect(Collectors.toList());
  }

  public List<String> getRegisteredServiceNames() {
    return registered.stream().map(IServiceProvider::getName)
        .collect(Collectors.toList());
  }

  /**
   * Checks both arguments up front, so a null fails at once instead of being swallowed by the
   * per-service catch below.
   */
  public void initializeAndRegister(final TMultiplexedProcessor processor, final FlintServer server) {
    Objects.requireNonNull(processor, "processor cannot be null");
    Objects.requireNonNull(server, "server cannot be null");

    discovered.forEach(s -> tryInitializeAndRegister(s, processor, server));
  }

  public void terminateRegistered() {
    registered.forEach(ServiceRegistrar::terminateQuietly);
  }

  private void tryInitializeAndRegister(final IServiceProvider service,
                                        final TMultiplexedProcessor processor, final FlintServer server) {
    // Every provider checks against the same environment taken from the server.
    final FlintEnv env = server.flintEnv();

    try {
      // The order matters: the condition is checked first, initialize runs before the processor is
      // built, and the service is added to registered only after registerProcessor succeeds, so
      // terminate is only called for services that were actually registered.
      if (service.canBeRegistered(env)) {
        service.initialize(env);
        processor.registerProcessor(service.getName(), service.getProcessor(server));
        registered.add(service);
        LOGGER.info("Flint service ({}) registered successfully.", service.getName());
      } else {
        LOGGER.warn("Flint service ({}) cannot be registered. Skipping...", service.getName());
      }
    } catch (Exception ex) {
      LOGGER.error("Flint Service ({}) failed to register. Skipping...", service.getName(), ex);
    }
  }
}
