package com.ibm.ba.flint.server.request;

/**
 * Handlers can be decorated with supplemental services. This allows processing
 * that must always take place when handling a request to be made available to
 * implementers of handlers without requiring them to invoke that extra
 * processing manually.
 */
@FunctionalInterface
public interface RequestDecorator {
  <T> RequestHandler<T> decorate(RequestHandler<T> handler, RequestContext requestContext);
}
