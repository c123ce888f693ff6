/*
 * Publishes the core Thrift service. It always agrees to be registered, needs no setup or
 * teardown, and builds a processor around a handler bound to the given server.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.CoreServiceHandler;
import com.ibm.ba.flint.thrift.core.CoreService;

import org.apache.thrift.TProcessor;

public class CoreServiceProvider implements IServiceProvider {

  public CoreServiceProvider() {
  }

  @Override
  public String getName() {
    // The multiplexed processor routes incoming calls by this name, so clients must address the
    // service with the same string.
    return "CoreService";
  }

  @Override
  public boolean canBeRegistered(final FlintEnv env) {
    return true;
  }

  @Override
  public void initialize(final FlintEnv env) {
  }

  @Override
  public void terminate() {
  }

  @Override
  public TProcessor getProcessor(final FlintServer flintServer) {
    // Each call creates a fresh handler and processor; the registrar asks for one per successful
    // registration.
    return new CoreService.Processor<>(new CoreServiceHandler(flintServer));
  }
}
