package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.util.Iterator;

/**
 * Reads Thrift {@link Row}s from an iterable. Each row read is a reused view of the current Thrift
 * row; its size is the number of values that row holds.
 */
public class ThriftIterableRowReader extends AbstractRowReader {
  private final Iterator<Row> iter;
  private final ThriftRowAccessor readableRow = new ThriftRowAccessor(new Row());

  public ThriftIterableRowReader(Schema schema, Iterable<Row> rows) {
    super(schema);
    this.iter = rows.iterator();
  }

  @Override
  public boolean hasMore() {
    return iter.hasNext();
  }

  @Override
  public ReadableRow readRow() {
    readableRow.setRow(iter.next());
    return readableRow;
  }

  @Override
  public void close() {
    // nothing to release
  }
}
