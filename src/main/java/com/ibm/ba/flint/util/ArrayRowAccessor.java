/*
 * Adapts an Object[] to the ReadableRow and WritableRow interfaces and writes straight into the
 * caller's array; AbstractRowReader.readArray fills its result array through it. Values stay as
 * boxed Java objects, nulls included, and the typed getters are plain casts of the stored element.
 */
package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Reads and writes a row held in an object array, without copying the array. Typed getters cast
 * the element, so a getter that does not match it throws ClassCastException. Binary values are
 * held as {@code byte[]}; a {@link ByteBuffer} set here is copied, since readers reuse theirs.
 */
public class ArrayRowAccessor implements ReadableRow, WritableRow {

  private final Object[] values;

  public ArrayRowAccessor(Object[] values) {
    this.values = values;
  }

  @Override
  public int size() {
    // The size is the array length, so it only matches a schema when the array was sized to that
    // schema.
    return values.length;
  }

  @Override
  public boolean isNull(int index) {
    // Only a Java null counts as null; there is no separate marker.
    return null == values[index];
  }

  @Override
  public Object get(int index) {
    return values[index];
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAs(int index) {
    return (T) values[index];
  }

  @Override
  public boolean getBoolean(int index) {
    // Unboxing a null element throws NullPointerException, so callers check isNull before using
    // the primitive getters.
    return (Boolean) values[index];
  }

  @Override
  public ByteBuffer getBinary(int index) {
    Object value = values[index];
    // An element may be a byte[] or, if stored with set, a ByteBuffer; a byte[] is wrapped without
    // copying, so changes made through the buffer reach the array.
    return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : (ByteBuffer) value;
  }

  @Override
  public byte getByte(int index) {
    return (Byte) values[index];
  }

  @Override
  public Date getDate(int index) {
    return (Date) values[index];
  }

  @Override
  public BigDecimal getDecimal(int index) {
    return (BigDecimal) values[index];
  }

  @Override
  public double getDouble(int index) {
    // The cast needs a Double exactly; a Float or Integer element throws ClassCastException rather
    // than widening.
    return (Double) values[index];
  }

  @Override
  public float getFloat(int index) {
    return (Float) values[index];
  }

  @Override
  public int getInt(int index) {
    return (Integer) values[index];
  }

  @Override
  public long getLong(int index) {
    return (Long) values[index];
  }

  @Override
  public short getShort(int index) {
    return (Short) values[index];
  }

  @Override
  public String getString(int index) {
    return (String) values[index];
  }

  @Override
  public Timestamp getTimestamp(int index) {
    return (Timestamp) values[index];
  }

  @Override
  public void setNull(int index) {
    values[index] = null;
  }

  @Override
  public void set(int index, Object value) {
    // Stores the object as given, with no type check and no copy.
    values[index] = value;
  }

  @Override
  public void setBoolean(int index, boolean value) {
    // The value is autoboxed, so getBoolean can cast it back.
    values[index] = value;
  }

  @Override
  public void setBinary(int index, byte[] value) {
    values[index] = value;
  }

  @Override
  public void setBinary(int index, ByteBuffer value) {
    byte[] bytes = new byte[value.remaining()];
    // Reading through a duplicate leaves the caller's buffer position unchanged; with position 2
    // and limit 6, four bytes are copied.
    value.duplicate().get(bytes);
    values[index] = bytes;
  }

  @Override
  public void setByte(int index, byte value) {
    values[index] = value;
  }

  @Override
  public void setDate(int index, Date value) {
    values[index] = value;
  }

  @Override
  public void setDecimal(int index, BigDecimal value) {
    values[index] = value;
  }

  @Override
  public void setDouble(int index, double value) {
    values[index] = value;
  }

  @Override
  public void setFloat(int index, float value) {
    values[index] = value;
  }

  @Override
  public void setInt(int index, int value) {
    values[index] = value;
  }

  @Override
  public void setLong(int index, long value) {
    values[index] = value;
  }

  @Override
  public void setShort(int index, short value) {
    values[index] = value;
  }

  @Override
  public void setString(int index, String value) {
    values[index] = value;
  }

  @Override
  public void setTimestamp(int index, Timestamp value) {
    values[index] = value;
  }
}
