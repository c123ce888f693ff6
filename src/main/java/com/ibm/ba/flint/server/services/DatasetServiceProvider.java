/*
 * Publishes the dataset Thrift service. It has no registration condition and no lifecycle work,
 * and only supplies a generated processor wrapping a server-bound handler.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.DatasetServiceHandler;
import com.ibm.ba.flint.thrift.dataset.DatasetService;

import org.apache.thrift.TProcessor;

public class DatasetServiceProvider implements IServiceProvider {

  public DatasetServiceProvider() {
  }

  @Override
  public String getName() {
    // Used as the key under which the multiplexed processor routes calls, so it must stay unique
    // among discovered providers.
    return "DatasetService";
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
    // Builds a new handler tied to this server each time it is called.
    return new DatasetService.Processor<>(new DatasetServiceHandler(flintServer));
  }
}
