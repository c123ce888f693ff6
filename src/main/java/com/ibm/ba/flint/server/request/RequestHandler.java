package com.ibm.ba.flint.server.request;

/**
 * Defines the logic to be handled when processing a request.
 * 
 * @param <T> the type of response returned by the handler
 */
@FunctionalInterface
public interface RequestHandler<T> {
  /**
   * The context gives access to the request status, client and contextual properties.
   */
  public T handle(RequestContext requestContext) throws Exception;
}
