package com.ibm.ba.flint.util;

import com.ibm.ba.flint.io.OutputStreamDecorator;
import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Creates a row writer over a stream. Serializable, so that it can be shipped to executors. The
 * writer's close closes the stream, and with it any decorating streams.
 */
@FunctionalInterface
public interface StreamRowWriterFactory extends Serializable {

  RowWriter create(Schema schema, OutputStream out) throws IOException;

  /**
   * Returns a factory whose writers write through {@code decorator.decorate(out)}.
   */
  default StreamRowWriterFactory decorateStream(OutputStreamDecorator decorator) {
    return (schema, out) -> create(schema, decorator.decorate(out));
  }
}
