/*
 * Publishes the query Thrift service. It always accepts registration, keeps no state, has empty
 * initialize and terminate methods, and returns a generated processor wrapping a server-bound
 * handler.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.services.handlers.QueryServiceHandler;
import com.ibm.ba.flint.thrift.query.QueryService;

import org.apache.thrift.TProcessor;

public class QueryServiceProvider implements IServiceProvider {

  public QueryServiceProvider() {
  }

  @Override
  public String getName() {
    // Used by the multiplexed processor as the routing key for this service's calls.
    return "QueryService";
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
    // Creates a new handler for the given server on every call.
    return new QueryService.Processor<>(new QueryServiceHandler(flintServer));
  }
}
