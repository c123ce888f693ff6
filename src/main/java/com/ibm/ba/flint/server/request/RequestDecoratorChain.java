/*
 * Composes decorators into one by wrapping the handler with each in list order, so the last
 * decorator in the list becomes the outermost wrapper.
 */
package com.ibm.ba.flint.server.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows multiple decorators to decorate request handlers.
 */
public class RequestDecoratorChain implements RequestDecorator {
  private final List<RequestDecorator> chain = new ArrayList<>();

  public void addFirst(RequestDecorator decorator) {
    if (null == decorator) {
      throw new NullPointerException("decorator was null");
    }

    // Inserted at the front, this decorator wraps the raw handler first and so ends up innermost.
    chain.add(0, decorator);
  }

  public void addLast(RequestDecorator decorator) {
    if (null == decorator) {
      throw new NullPointerException("decorator was null");
    }

    chain.add(decorator);
  }

  public void remove(RequestDecorator decorator) {
    chain.remove(decorator);
  }

  public void clear() {
    chain.clear();
  }

  @Override
  public <T> RequestHandler<T> decorate(RequestHandler<T> handler, RequestContext requestContext) {
    RequestHandler<T> result = handler;

    // With chain [A, B] the result is B(A(handler)); an empty chain returns the handler unchanged.
    for (RequestDecorator decorator : chain) {
      result = decorator.decorate(result, requestContext);
    }

    return result;
  }
}
