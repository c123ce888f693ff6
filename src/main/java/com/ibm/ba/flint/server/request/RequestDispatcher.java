/*
 * Runs one request through its whole life: a builder collects id, description and timeout, then
 * dispatch refuses work while the request manager is quiesced, creates and starts the request
 * status, wraps the handler with the environment's decorator chain and executes it under the
 * workload manager. finishRequest always runs afterwards with any caught error and decides whether
 * the caller gets the result or an exception.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.util.thrift.TContextualProcessor;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for handling request life cycle.
 */
public class RequestDispatcher {
  private static final Logger LOGGER = LoggerFactory.getLogger(RequestDispatcher.class);

  private final FlintEnv env;
  private final Client client;
  private final String requestType;
  private String requestId;
  private String description;
  /**
   * Zero means no timeout is scheduled unless the call's context supplies a positive value.
   */
  private int timeoutSeconds = 0;

  public RequestDispatcher(FlintEnv env, Client client, String requestType) {
    this.env = env;
    this.client = client;
    this.requestType = requestType;
  }

  /**
   * An empty or unset id makes the request manager generate a random UUID.
   */
  public RequestDispatcher setRequestId(String theRequestId) {
    requestId = theRequestId;
    return this;
  }

  public RequestDispatcher setDescription(String theDescription) {
    description = theDescription;
    return this;
  }

  public RequestDispatcher setTimeoutSeconds(int theTimeoutSeconds) {
    timeoutSeconds = theTimeoutSeconds;
    return this;
  }

  public <T> T dispatch(RequestHandler<T> handler) throws TException {
    RequestManager requestManager = env.getRequestManager();

    if (requestManager.isQuiesced()) {
      // Checked before any status is created, so a quiescing server registers nothing new.
      throw new CancellationException("", CancellationReason.SERVER_STOPPING);
    }

    WorkloadManager workloadManager = env.getWorkloadManager();
    RequestDecoratorChain decoratorChain = env.getRequestDecoratorChain();
    Map<String, String> contextualProps = TContextualProcessor.getContextMap();
    int effectiveTimeoutSeconds = getEffectiveRequestTimeoutSeconds(contextualProps);

    RequestStatus requestStatus = requestManager.createRequest(client, requestType, requestId, description);
    RequestContext requestContext = new RequestContext(env, client, requestStatus, contextualProps);
    RequestHandler<T> decoratedHandler = decoratorChain.decorate(handler, requestContext);
    // Held instead of rethrown so finishRequest can turn it into the exception the client sees.
    Throwable error = null;
    requestManager.startRequest(requestStatus, effectiveTimeoutSeconds);

    try {
      // If finishRequest throws in the finally block, its exception replaces this return value.
      return workloadManager.executeRequest(decoratedHandler, requestContext);
    } catch (Throwable ex) {
      error = ex;
    } finally {
      requestManager.finishRequest(requestStatus, error);
    }

    // finishRequest always throws when an error was caught
    throw ThriftServerHelper.toGeneralException(requestStatus.getRequestId(), "Should never get here");
  }

  private int getEffectiveRequestTimeoutSeconds(Map<String, String> contextualProps) {
    // For the key "request.timeoutSeconds", "30" gives 30, while absent, empty, "0", "-5" or "abc"
    // all fall back to timeoutSeconds.
    String timeoutStr = contextualProps.get("request.timeoutSeconds");

    if (StringUtils.isEmpty(timeoutStr)) {
      return timeoutSeconds;
    }

    int contextualTimeoutSeconds = 0;

    try {
      contextualTimeoutSeconds = Integer.parseInt(timeoutStr);
    } catch (NumberFormatException ex) {
      // Don't imbue with any significance
      LOGGER.error("Invalid request timeout: {}", timeoutStr);
    }

    if (contextualTimeoutSeconds > 0) {
      /**
       * Even if the client says unlimited is the timeout, we don't care.
       */
      return contextualTimeoutSeconds;
    }

    // Otherwise, go with the default timeout
    return timeoutSeconds;
  }
}
