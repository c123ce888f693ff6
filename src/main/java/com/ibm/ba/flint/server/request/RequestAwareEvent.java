/*
 * Base for bus messages about one request; the constructor rejects a null RequestStatus, so
 * getRequestStatus never returns null.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.bus.Message;

import java.util.Objects;

public abstract class RequestAwareEvent extends Message {
  private final RequestStatus requestStatus;

  protected RequestAwareEvent(Object sender, RequestStatus requestStatus) {
    super(sender);
    Objects.requireNonNull(requestStatus);
    this.requestStatus = requestStatus;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }
}
