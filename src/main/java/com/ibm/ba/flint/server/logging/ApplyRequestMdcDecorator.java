/*
 * Wraps a request handler so that while it runs, the thread's MDC holds only the request id,
 * client id and client address, plus any "mdc." contextual properties with that prefix removed.
 * The thread's earlier MDC is restored afterwards, or cleared if it had none, even when the
 * handler throws.
 */
package com.ibm.ba.flint.server.logging;

import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.request.RequestDecorator;
import com.ibm.ba.flint.server.request.RequestHandler;

import java.util.Map;

import org.slf4j.MDC;

public class ApplyRequestMdcDecorator implements RequestDecorator {

  public static final String MDC_FLINT_REQUEST_ID = "flintRequestId";
  public static final String MDC_FLINT_CLIENT_ID = "flintClientId";
  public static final String MDC_FLINT_CLIENT_ADDR = "flintClientAddr";

  private static <T> T doDecorate(RequestHandler<T> handler, RequestContext requestContext)
      throws Exception {

    Map<String, String> mdcBackup = MDC.getCopyOfContextMap();
    try {

      // Clearing first keeps entries left on a reused thread from leaking into this request's log
      // lines.
      MDC.clear();

      MDC.put(MDC_FLINT_REQUEST_ID, requestContext.requestId());
      MDC.put(MDC_FLINT_CLIENT_ID, Long.toString(requestContext.client().getClientId()));
      MDC.put(MDC_FLINT_CLIENT_ADDR, requestContext.client().getRemoteAddressString());

      setContextualMdc(requestContext.contextualProps());

      return handler.handle(requestContext);
    } finally {
      // A null backup means the thread had no MDC before, so clearing restores that state.
      if (null != mdcBackup) {
        MDC.setContextMap(mdcBackup);
      } else {
        MDC.clear();
      }
    }
  }

  private static void setContextualMdc(Map<String, String> contextualProps) {
    for (Map.Entry<String, String> e : contextualProps.entrySet()) {
      // Example: a contextual property "mdc.user" = "bob" becomes MDC key "user" = "bob";
      // substring(4) drops the four-character prefix.
      if (e.getKey().startsWith("mdc.")) {
        MDC.put(e.getKey().substring(4), e.getValue());
      }
    }
  }

  @Override
  public <T> RequestHandler<T> decorate(RequestHandler<T> handler, RequestContext context) {
    // Decoration is lazy: the MDC is changed only when the returned handler is invoked, not when
    // decorate is called.
    return requestContext -> doDecorate(handler, requestContext);
  }

}
