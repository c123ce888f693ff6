/*
 * Adapts a Spark Row to ReadableRow by forwarding each indexed accessor straight to the wrapped
 * row. The row can be replaced through setSparkRow, so one wrapper can serve a whole sequence of
 * rows.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.util.ReadableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.spark.sql.Row;

/**
 * Implements {@link ReadableRow} via Spark {@link Row}.
 */
public class SparkReadableRow implements ReadableRow {

  /**
   * Not final so it can be replaced; it may be null after construction, and every accessor then
   * throws NullPointerException.
   */
  private Row row;

  /**
   * Construction.
   * 
   * @param row the spark row that backs this object
   */
  public SparkReadableRow(Row row) {
    this.row = row;
  }

  /**
   * Sets the spark row.
   * 
   * @param row the spark row
   */
  public void setSparkRow(Row row) {
    // After this call the wrapper reads the new row, so values must be taken from one row before
    // the next is set.
    this.row = row;
  }

  @Override
  public int size() {
    return row.size();
  }

  @Override
  public boolean isNull(int index) {
    return row.isNullAt(index);
  }

  @Override
  public Object get(int index) {
    return row.get(index);
  }

  @Override
  public <T> T getAs(int index) {
    // The cast is unchecked; a type mismatch surfaces as ClassCastException where the caller
    // assigns the result.
    return row.getAs(index);
  } 

  @Override
  public boolean getBoolean(int index) {
    return row.getBoolean(index);
  }

  @Override
  public ByteBuffer getBinary(int index) {
    // The value is cast to byte[] and wrapped without copying, so the buffer shares the row's
    // array. A null value makes ByteBuffer.wrap throw, so check isNull first.
    return ByteBuffer.wrap((byte[]) getAs(index));
  }

  @Override
  public byte getByte(int index) {
    return row.getByte(index);
  }

  @Override
  public Date getDate(int index) {
    return row.getDate(index);
  }

  @Override
  public BigDecimal getDecimal(int index) {
    return row.getDecimal(index);
  }

  @Override
  public double getDouble(int index) {
    return row.getDouble(index);
  }

  @Override
  public float getFloat(int index) {
    return row.getFloat(index);
  }

  @Override
  public int getInt(int index) {
    return row.getInt(index);
  }

  @Override
  public long getLong(int index) {
    return row.getLong(index);
  }

  @Override
  public short getShort(int index) {
    return row.getShort(index);
  }

  @Override
  public String getString(int index) {
    return row.getString(index);
  }

  @Override
  public Timestamp getTimestamp(int index) {
    return row.getTimestamp(index);
  }
  
  @Override
  public String toString() {
    return row.toString();
  }
}
