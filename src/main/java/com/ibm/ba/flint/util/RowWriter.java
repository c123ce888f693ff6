package com.ibm.ba.flint.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Writes rows one at a time. Each row is copied or serialized when written, so the source may be
 * reused afterwards.
 */
public interface RowWriter extends Closeable, Flushable {

  void writeRow(ReadableRow source) throws IOException;

  /**
   * Writes the values as a row; a source of the wrong width fails in {@link #writeRow(ReadableRow)}.
   */
  default void writeArray(Object[] source) throws IOException {
    writeRow(new ArrayRowAccessor(source));
  }

  @Override
  void flush() throws IOException;

  @Override
  void close() throws IOException;
}
