package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.IOException;
import java.util.List;

/**
 * Appends each row written, as a new Thrift {@link Row}, to the caller's list. Values are copied,
 * so the source rows may be reused. Closing leaves the list as it is.
 */
public class ThriftListRowWriter implements RowWriter {
  private final Schema flintSchema;
  private final List<Row> target;
  private final RowUtils.RowTransfer rowCloner;

  private boolean closed = false;

  public ThriftListRowWriter(Schema schema, List<Row> target) {
    this.flintSchema = schema;
    this.target = target;
    this.rowCloner = RowUtils.createRowCloner(schema);
  }

  @Override
  public void writeRow(ReadableRow source) throws IOException {
    if (source.size() != flintSchema.getFieldsSize()) {
      throw new IllegalArgumentException("source.size() != flintSchema.getFieldsSize()");
    }
    if (closed) {
      throw new IOException("Writer closed");
    }
    Row row = ThriftRowAccessor.newRow(source.size());
    rowCloner.apply(source, new ThriftRowAccessor(row));
    target.add(row);
  }

  @Override
  public void flush() {
    // rows are added to the list as they are written
  }

  @Override
  public void close() {
    closed = true;
  }
}
