/*
 * Publishes the row buffer Thrift service. Registration is unconditional, there is no lifecycle
 * work, and the provider only builds a generated processor around a handler bound to the server.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.RowBufferServiceHandler;
import com.ibm.ba.flint.thrift.buffer.RowBufferService;

import org.apache.thrift.TProcessor;

public class RowBufferServiceProvider implements IServiceProvider {

  public RowBufferServiceProvider() {
  }

  @Override
  public String getName() {
    // Serves as the routing key in the multiplexed processor, so it must not clash with other
    // providers' names.
    return "RowBufferService";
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
    // Each call yields a new handler and processor tied to this server.
    return new RowBufferService.Processor<>(new RowBufferServiceHandler(flintServer));
  }
}
