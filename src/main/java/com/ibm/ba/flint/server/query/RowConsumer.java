/*
 * Callback invoked with one readable row; may throw IOException.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.util.ReadableRow;

import java.io.IOException;

@FunctionalInterface
interface RowConsumer {
  public void accept(ReadableRow row) throws IOException;
}
