package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.NullValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.spark.sql.types.Decimal;
import org.apache.thrift.TBaseHelper;

/**
 * Conversions between Java values and Thrift types, shared by the Thrift helpers.
 */
public abstract class ThriftHelper {

  protected ThriftHelper() {
  }

  /**
   * Converts a value by its runtime class, not by a column type. {@code null} becomes the
   * {@code nul} member. Decimals (also Spark's) become their plain string, dates days and
   * timestamps microseconds since the epoch, other numbers a double. Binary values are copied.
   *
   * @throws IllegalArgumentException for any other class
   */
  protected static AnyValue toAnyValue(Object value) {
    if (null == value) {
      return AnyValue.nul(new NullValue());
    } else if (value instanceof Boolean) {
      return AnyValue.booleanValue((Boolean) value);
    } else if (value instanceof Byte) {
      return AnyValue.byteValue((Byte) value);
    } else if (value instanceof Short) {
      return AnyValue.shortValue((Short) value);
    } else if (value instanceof Integer) {
      return AnyValue.intValue((Integer) value);
    } else if (value instanceof Long) {
      return AnyValue.longValue((Long) value);
    } else if (value instanceof Float) {
      return AnyValue.floatValue((Float) value);
    } else if (value instanceof BigDecimal) {
      return AnyValue.decimalValue(((BigDecimal) value).toPlainString());
    } else if (value instanceof Decimal) {
      return AnyValue.decimalValue(((Decimal) value).toJavaBigDecimal().toPlainString());
    } else if (value instanceof Number) {
      return AnyValue.doubleValue(((Number) value).doubleValue());
    } else if (value instanceof String) {
      return AnyValue.stringValue((String) value);
    } else if (value instanceof Date) {
      return AnyValue.dateValue((int) ((Date) value).toLocalDate().toEpochDay());
    } else if (value instanceof Timestamp) {
      return AnyValue.timestampValue(ChronoUnit.MICROS.between(Instant.EPOCH, ((Timestamp) value).toInstant()));
    } else if (value instanceof byte[]) {
      return AnyValue.binaryValue((byte[]) value);
    } else if (value instanceof ByteBuffer) {
      return AnyValue.binaryValue(TBaseHelper.copyBinary((ByteBuffer) value));
    }
    throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
  }
}
