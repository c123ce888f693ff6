/*
 * Publishes the testing Thrift service. It registers unconditionally, does nothing on initialize
 * or terminate, and hands back a generated processor that wraps a handler bound to the server.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.TestingServiceHandler;
import com.ibm.ba.flint.thrift.testing.TestingService;

import org.apache.thrift.TProcessor;

public class TestingServiceProvider implements IServiceProvider {

  public TestingServiceProvider() {
  }

  @Override
  public String getName() {
    // The multiplexed processor dispatches calls under this name.
    return "TestingService";
  }

  @Override
  public boolean canBeRegistered(FlintEnv env) {
    return true;
  }

  @Override
  public void initialize(FlintEnv env) {
  }

  @Override
  public void terminate() {
  }

  @Override
  public TProcessor getProcessor(FlintServer flintServer) {
    // Builds a new handler for the given server on each call.
    return new TestingService.Processor<>(new TestingServiceHandler(flintServer));
  }
}
