/*
 * Subclasses supply hasMore, readRow() and close. This base builds one row cloner from the schema
 * and uses it to copy each row read into a caller's WritableRow or into an object array.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;

/**
 * Base for readers whose rows follow a Flint schema. The copying reads go through
 * {@link #readRow()}.
 */
public abstract class AbstractRowReader implements RowReader {

  protected final Schema flintSchema;
  private final RowUtils.RowTransfer rowCloner;

  protected AbstractRowReader(Schema flintSchema) {
    this.flintSchema = flintSchema;
    this.rowCloner = RowUtils.createRowCloner(flintSchema);
  }

  @Override
  public void readRow(WritableRow target) throws IOException {
    rowCloner.apply(readRow(), target);
  }

  @Override
  public Object[] readArray(Object[] reuse) throws IOException {
    int size = flintSchema.getFieldsSize();
    // The array is reused only when its length matches the field count; a 2-element array for a
    // 3-field schema is replaced by a new 3-element one.
    Object[] values = null != reuse && reuse.length == size ? reuse : new Object[size];
    readRow(new ArrayRowAccessor(values));
    return values;
  }
}
