/*
 * Views a Thrift Row through the ReadableRow and WritableRow interfaces by holding the list that
 * row.getValues() returns and reading or replacing its AnyValue elements in place. setRow swaps
 * that list, so readers keep one accessor and point it at each new row, while writers wrap a row
 * built by newRow. Dates are stored as epoch days, timestamps as microseconds since the epoch and
 * decimals as strings. The getters convert these back, and the object setters go through
 * ThriftHelper.toAnyValue.
 */
package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.WritableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the values of a Thrift {@link Row}. A typed getter that does not match the
 * value's union member throws RuntimeException. Setters replace the value at the index.
 */
class ThriftRowAccessor implements ReadableRow, WritableRow {

  private List<AnyValue> values;

  ThriftRowAccessor(Row row) {
    setRow(row);
  }

  /**
   * @return a row of {@code size} values, each to be set before it is written
   */
  static Row newRow(int size) {
    // Collections.nCopies alone is immutable, so it is copied into an ArrayList, which accepts the
    // set calls below while keeping the size fixed; for size 3 the row holds [null, null, null].
    return new Row(new ArrayList<>(Collections.nCopies(size, null)));
  }

  void setRow(Row row) {
    this.values = row.getValues();
  }

  private AnyValue valueAt(int index) {
    return values.get(index);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public boolean isNull(int index) {
    AnyValue value = valueAt(index);
    // A slot can be a Java null, as left by newRow, or a nul union member; both count as null.
    return null == value || value.isSetNul();
  }

  @Override
  public Object get(int index) {
    // Returns the raw union value, so a date column gives its Integer epoch day and a decimal
    // column its String, not a Date or BigDecimal.
    return isNull(index) ? null : valueAt(index).getFieldValue();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAs(int index) {
    return (T) get(index);
  }

  @Override
  public boolean getBoolean(int index) {
    return valueAt(index).getBooleanValue();
  }

  @Override
  public ByteBuffer getBinary(int index) {
    return valueAt(index).bufferForBinaryValue();
  }

  @Override
  public byte getByte(int index) {
    return valueAt(index).getByteValue();
  }

  @Override
  public Date getDate(int index) {
    // Date.valueOf builds midnight of that day in the default time zone; for example, 365 becomes
    // 1971-01-01.
    return Date.valueOf(LocalDate.ofEpochDay(valueAt(index).getDateValue()));
  }

  @Override
  public BigDecimal getDecimal(int index) {
    return new BigDecimal(valueAt(index).getDecimalValue());
  }

  @Override
  public double getDouble(int index) {
    return valueAt(index).getDoubleValue();
  }

  @Override
  public float getFloat(int index) {
    // The cast narrows the stored value to float, which can lose precision.
    return (float) valueAt(index).getFloatValue();
  }

  @Override
  public int getInt(int index) {
    return valueAt(index).getIntValue();
  }

  @Override
  public long getLong(int index) {
    return valueAt(index).getLongValue();
  }

  @Override
  public short getShort(int index) {
    return valueAt(index).getShortValue();
  }

  @Override
  public String getString(int index) {
    return valueAt(index).getStringValue();
  }

  @Override
  public Timestamp getTimestamp(int index) {
    // Adds the microsecond count to the epoch; for example, 1500000 gives 1970-01-01T00:00:01.5Z.
    return Timestamp.from(Instant.EPOCH.plus(valueAt(index).getTimestampValue(), ChronoUnit.MICROS));
  }

  @Override
  public void setNull(int index) {
    set(index, null);
  }

  @Override
  public void set(int index, Object value) {
    // null becomes the nul member, and a value of a class that toAnyValue does not handle throws
    // IllegalArgumentException.
    values.set(index, ThriftHelper.toAnyValue(value));
  }

  @Override
  public void setBoolean(int index, boolean value) {
    // The primitive setters build the union member directly and skip the class dispatch in
    // toAnyValue.
    values.set(index, AnyValue.booleanValue(value));
  }

  @Override
  public void setBinary(int index, byte[] value) {
    set(index, value);
  }

  @Override
  public void setBinary(int index, ByteBuffer value) {
    set(index, value);
  }

  @Override
  public void setByte(int index, byte value) {
    values.set(index, AnyValue.byteValue(value));
  }

  @Override
  public void setDate(int index, Date value) {
    set(index, value);
  }

  @Override
  public void setDecimal(int index, BigDecimal value) {
    set(index, value);
  }

  @Override
  public void setDouble(int index, double value) {
    values.set(index, AnyValue.doubleValue(value));
  }

  @Override
  public void setFloat(int index, float value) {
    values.set(index, AnyValue.floatValue(value));
  }

  @Override
  public void setInt(int index, int value) {
    values.set(index, AnyValue.intValue(value));
  }

  @Override
  public void setLong(int index, long value) {
    values.set(index, AnyValue.longValue(value));
  }

  @Override
  public void setShort(int index, short value) {
    values.set(index, AnyValue.shortValue(value));
  }

  @Override
  public void setString(int index, String value) {
    set(index, value);
  }

  @Override
  public void setTimestamp(int index, Timestamp value) {
    set(index, value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
