package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.ClientContext;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.request.RequestDispatcher;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.core.GeneralException;

/**
 * Base class for service handlers.
 */
public abstract class AbstractServiceHandler {

  /** FlintServer */
  protected final FlintServer server;

  /**
   * Create an instance.
   */
  public AbstractServiceHandler(FlintServer theServer) {
    this.server = theServer;
  }

  /**
   * Fail with a missing required argument exception.
   * 
   * @param argName The missing required argument; Cannot be null or empty.
   * 
   * @throws GeneralException Always thrown, describing the missing argument.
   */
  static void failMissingRequiredArg(String argName) throws GeneralException {
    throw ThriftServerHelper.toGeneralException("Missing required argument: " + argName);
  }

  /**
   * Fail with an illegal argument exception.
   * 
   * @param argName The illegal argument; Cannot be null or empty.
   * 
   * @param reason The reason the argument is illegal; Cannot be null or empty.
   * 
   * @throws GeneralException Always thrown, describing the illegal argument and the reason.
   */
  static void failIllegalArg(String argName, String reason) throws GeneralException {
    throw ThriftServerHelper.toGeneralException("Illegal argument: " + argName + "; Reason: " + reason);
  }

  /**
   * Get the {@link FlintEnv}.
   * 
   * @return A non-null {@link FlintEnv}.
   */
  FlintEnv flintEnv() {
    return this.server.flintEnv();
  }

  /**
   * Get the {@link Client} associated with the current thread.
   * 
   * @return {@link Client} associated with the current thread or throw an exception.
   */
  Client currentClient() {
    return ClientContext.getMandatory();
  }

  /**
   * Get a client by id.
   * 
   * @param clientId The client id.
   * 
   * @return A {@link Client} with the specified id or null if not found.
   */
  Client clientById(long clientId) {
    return this.server.getClients().stream()
        .filter(c -> c.getClientId() == clientId)
        .findFirst()
        .orElse(null)
        ;
  }

  /**
   * Create a new {@link RequestDispatcher}.
   * 
   * @param requestType The type of request being dispatched.
   * 
   * @return A new {@link RequestDispatcher}.
   */
  RequestDispatcher newRequestDispatcher(String requestType) {
    return new RequestDispatcher(flintEnv(), currentClient(), requestType);
  }
}
