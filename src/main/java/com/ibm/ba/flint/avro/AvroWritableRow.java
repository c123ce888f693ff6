/*
 * Fills one Avro generic record by column position, converting Java values into the forms that the
 * AvroHelper schema expects. Bytes and shorts widen to int. Dates and timestamps become nested
 * records. Decimals become fixed bytes sized by the field's precision. Byte arrays are wrapped as
 * ByteBuffers. The generic set picks one of these typed setters from the value's runtime class.
 */
package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.ba.flint.util.WritableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.avro.generic.GenericRecord;

public class AvroWritableRow implements WritableRow {

    private final Schema schema;
    private final GenericRecord record;

    public AvroWritableRow(Schema schema, GenericRecord record) {
        if (null == schema) {
            throw new IllegalArgumentException("schema was null");
        }
        if (null == record) {
            throw new IllegalArgumentException("record was null");
        }

        this.schema = schema;
        this.record = record;
    }

    public Schema getSchema() {
        return schema;
    }

    public GenericRecord getGenericRecord() {
        return record;
    }

    @Override
    public int size() {
        return schema.getFieldsSize();
    }

    @Override
    public void setNull(int index) {
        // Only nullable fields are unions with null in the Avro schema, so a null in any other
        // field does not fit that schema.
        record.put(index, null);
    }

    @Override
    public void set(int index, Object value) {
        // Number subtypes are tested first. A Number that is none of the listed boxed types or
        // BigDecimal, such as a BigInteger 10, falls through to setDouble and is stored as 10.0.
        if (null == value) {
            setNull(index);
        } else if (value instanceof Number) {
            if (value instanceof Double) {
                setDouble(index, (Double) value);
            } else if (value instanceof Long) {
                setLong(index, (Long) value);
            } else if (value instanceof Integer) {
                setInt(index, (Integer) value);
            } else if (value instanceof BigDecimal) {
                setDecimal(index, (BigDecimal) value);
            } else if (value instanceof Float) {
                setFloat(index, (Float) value);
            } else if (value instanceof Short) {
                setShort(index, (Short) value);
            } else if (value instanceof Byte) {
                setByte(index, (Byte) value);
            } else {
                setDouble(index, ((Number) value).doubleValue());
            }
        } else if (value instanceof String) {
            setString(index, (String) value);
        } else if (value instanceof Date) {
            setDate(index, (Date) value);
        } else if (value instanceof Timestamp) {
            setTimestamp(index, (Timestamp) value);
        } else if (value instanceof Boolean) {
            setBoolean(index, (Boolean) value);
        } else if (value instanceof byte[]) {
            setBinary(index, (byte[]) value);
        } else if (value instanceof ByteBuffer) {
            setBinary(index, (ByteBuffer) value);
        } else {
            // Any other class lands here, including a plain java.util.Date that is neither a
            // java.sql.Date nor a Timestamp.
            throw new IllegalArgumentException("Attempted to set unsupported value type ("
                    + value.getClass().getName() + ") at index " + index);
        }
    }

    @Override
    public void setBoolean(int index, boolean value) {
        record.put(index, value);
    }

    @Override
    public void setBinary(int index, byte[] value) {
        // wrap shares the array without copying it, so changing the array before the record is
        // appended changes the stored value.
        record.put(index, ByteBuffer.wrap(value));
    }

    @Override
    public void setBinary(int index, ByteBuffer value) {
        record.put(index, value);
    }

    @Override
    public void setByte(int index, byte value) {
        // The Avro schema maps BYTE and SHORT to INT, so the value is widened here and
        // AvroReadableRow narrows it back.
        record.put(index, (int) value);
    }

    @Override
    public void setDate(int index, Date value) {
        record.put(index, AvroHelper.encodeDate(value));
    }

    @Override
    public void setDecimal(int index, BigDecimal value) {
        SchemaField field = schema.getFields().get(index);
        // encodeDecimal adjusts the value to this field's precision and scale through DecimalUtil.
        // It then writes the unscaled bytes into a 4, 8 or 16 byte fixed chosen from the
        // precision.
        record.put(index, AvroHelper.encodeDecimal(value, field.getPrecision(), field.getScale()));
    }

    @Override
    public void setDouble(int index, double value) {
        record.put(index, value);
    }

    @Override
    public void setFloat(int index, float value) {
        record.put(index, value);
    }

    @Override
    public void setInt(int index, int value) {
        record.put(index, value);
    }

    @Override
    public void setLong(int index, long value) {
        record.put(index, value);
    }

    @Override
    public void setShort(int index, short value) {
        record.put(index, (int) value);
    }

    @Override
    public void setString(int index, String value) {
        // The Java String is stored as is. A generic reader returns it as Utf8, which
        // AvroReadableRow converts back to a String.
        record.put(index, value);
    }

    @Override
    public void setTimestamp(int index, Timestamp value) {
        record.put(index, AvroHelper.encodeTimestamp(value));
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
