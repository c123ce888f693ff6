package com.ibm.ba.flint.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads rows one at a time. Used by one thread at a time.
 */
public interface RowReader extends Closeable {

  /**
   * @return true if another row can be read; does not consume it
   */
  boolean hasMore() throws IOException;

  /**
   * @return the next row, possibly a reused view that is valid until the next read or close
   */
  ReadableRow readRow() throws IOException;

  /**
   * Copies the next row into {@code target}.
   */
  void readRow(WritableRow target) throws IOException;

  /**
   * @param reuse an array to fill, used if its length is the column count
   * @return the next row's values
   */
  Object[] readArray(Object[] reuse) throws IOException;

  @Override
  void close() throws IOException;
}
