package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Read access to the values of one row by 0-based column index. {@link #get(int)} returns the
 * implementation's own object; the typed getters return the Java type of the column. A row
 * returned by a reader may be reused by the next read, so values kept past it must be copied.
 */
public interface ReadableRow {

  /**
   * @return the number of columns
   */
  int size();

  boolean isNull(int index);

  Object get(int index);

  <T> T getAs(int index);

  boolean getBoolean(int index);

  /**
   * @return the bytes between the buffer's position and limit
   */
  ByteBuffer getBinary(int index);

  byte getByte(int index);

  Date getDate(int index);

  BigDecimal getDecimal(int index);

  double getDouble(int index);

  float getFloat(int index);

  int getInt(int index);

  long getLong(int index);

  short getShort(int index);

  String getString(int index);

  Timestamp getTimestamp(int index);
}
