package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Schema;

/**
 * Copies rows between readable and writable rows.
 */
public final class RowUtils {

  /**
   * Copies the values of one row into another.
   */
  @FunctionalInterface
  public interface RowTransfer {
    void apply(ReadableRow source, WritableRow target);
  }

  private RowUtils() {
  }

  /**
   * Returns a transfer that copies each column of {@code schema} with the typed getter and setter
   * of the column's type, not of the value's class, since {@link ReadableRow#get(int)} may return
   * an implementation's own object. Columns of unknown type are set to null.
   */
  public static RowTransfer createRowCloner(Schema schema) {
    DataType[] types = schema.getFields().stream().map(f -> f.getType()).toArray(DataType[]::new);
    return (source, target) -> {
      for (int i = 0; i < types.length; i++) {
        if (source.isNull(i)) {
          target.setNull(i);
          continue;
        }
        switch (types[i]) {
          case BOOLEAN:
            target.setBoolean(i, source.getBoolean(i));
            break;
          case BYTE:
            target.setByte(i, source.getByte(i));
            break;
          case SHORT:
            target.setShort(i, source.getShort(i));
            break;
          case INT:
            target.setInt(i, source.getInt(i));
            break;
          case LONG:
            target.setLong(i, source.getLong(i));
            break;
          case FLOAT:
            target.setFloat(i, source.getFloat(i));
            break;
          case DOUBLE:
            target.setDouble(i, source.getDouble(i));
            break;
          case DECIMAL:
            target.setDecimal(i, source.getDecimal(i));
            break;
          case STRING:
            target.setString(i, source.getString(i));
            break;
          case DATE:
            target.setDate(i, source.getDate(i));
            break;
          case TIMESTAMP:
            target.setTimestamp(i, source.getTimestamp(i));
            break;
          case BINARY:
            target.setBinary(i, source.getBinary(i));
            break;
          default:
            target.setNull(i);
            break;
        }
      }
    };
  }
}
