package com.ibm.ba.flint.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Wraps an output stream, for example to compress or encrypt what is written to it. Serializable,
 * so that it can be shipped to executors.
 */
@FunctionalInterface
public interface OutputStreamDecorator extends Serializable {

  OutputStream decorate(OutputStream out) throws IOException;

  static OutputStreamDecorator identity() {
    return out -> out;
  }

  /**
   * Returns a decorator that applies {@code inner} first and this one on top of it, so that
   * {@code inner} sits nearer the underlying stream.
   */
  default OutputStreamDecorator compose(OutputStreamDecorator inner) {
    return out -> decorate(inner.decorate(out));
  }
}
