/*
 * Contract for a pluggable Thrift service: the registrar checks canBeRegistered, then calls
 * initialize, registers getProcessor under getName, and finally calls terminate.
 */
package com.ibm.ba.flint.server.services;

import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;

import org.apache.thrift.TProcessor;

public interface IServiceProvider {

  public String getName();

  public boolean canBeRegistered(FlintEnv env);

  public void initialize(FlintEnv env);

  public void terminate();

  public TProcessor getProcessor(FlintServer flintServer);
}
