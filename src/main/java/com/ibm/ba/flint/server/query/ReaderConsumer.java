/*
 * Callback given an open row reader; reading may throw IOException.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.util.RowReader;

import java.io.IOException;

@FunctionalInterface
interface ReaderConsumer {
  public void accept(RowReader rowReader) throws IOException;
}
