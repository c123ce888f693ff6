/*
 * Carries what a handler needs about its request: the environment, originating client, status and
 * the contextual properties taken from the call; id, elapsed time and description are read through
 * the status.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintEnv;

import java.time.Duration;
import java.util.Map;

/**
 * Contextual information about a request.
 */
public class RequestContext {
  private final FlintEnv env;
  private final Client client;
  private final RequestStatus requestStatus;
  private final Map<String, String> contextualProps;

  public RequestContext(FlintEnv env, Client client, RequestStatus requestStatus,
      Map<String, String> contextualProps) {
    this.env = env;
    this.client = client;
    this.requestStatus = requestStatus;
    this.contextualProps = contextualProps;
  }

  public FlintEnv flintEnv() {
    return env;
  }

  public Client client() {
    return client;
  }

  public RequestStatus requestStatus() {
    return requestStatus;
  }

  public Map<String, String> contextualProps() {
    return contextualProps;
  }

  public String requestId() {
    return requestStatus.getRequestId();
  }

  public Duration elapsedTime() {
    return requestStatus.elapsedTime();
  }

  public String description() {
    return requestStatus.getDescription();
  }

  /**
   * Keeps the status and the Spark job description of the calling thread in step, so call it on
   * the thread running the request's jobs.
   */
  public void setDescription(String description) {
    requestStatus.setDescription(description);
    env.getSparkSession().sparkContext().setJobDescription(description);
  }

  public void appendDescription(String fragment) {
    String oldDesc = description();
    // Fragments are joined with an HTML line break, e.g. "Job 7" plus "load" becomes "Job
    // 7<br/>\nload".
    String newDesc = oldDesc + "<br/>\n" + fragment;
    setDescription(newDesc);
  }
}
