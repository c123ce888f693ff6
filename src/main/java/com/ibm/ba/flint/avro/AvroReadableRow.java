/*
 * Exposes one Avro generic record as a ReadableRow, reading columns by position and turning Avro's
 * stored forms back into Java values. Plain types are cast straight out of the record. Bytes and
 * shorts are narrowed from Avro ints. Dates, timestamps and decimals are decoded through
 * AvroHelper, and decimals take the precision and scale of the matching Flint schema field.
 */
package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.ba.flint.util.ReadableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;

public class AvroReadableRow implements ReadableRow {
    private final Schema schema;
    private final GenericRecord record;

    public AvroReadableRow(Schema schema, GenericRecord record) {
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

    /**
     * Record positions match the Flint field order because AvroHelper builds the Avro fields C0,
     * C1, ... in that order.
     */
    private Object valueAt(int index) {
        return record.get(index);
    }

    @Override
    public int size() {
        return schema.getFieldsSize();
    }

    @Override
    public boolean isNull(int index) {
        // Nullable fields are unions with null, so null here means no value. The primitive getters
        // below unbox, and unboxing a null throws NullPointerException, so check this first.
        return null == valueAt(index);
    }

    @Override
    public Object get(int index) {
        return valueAt(index);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAs(int index) {
        return (T) valueAt(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) getAs(index);
    }

    @Override
    public ByteBuffer getBinary(int index) {
        return (ByteBuffer) getAs(index);
    }

    @Override
    public byte getByte(int index) {
        Integer value = getAs(index);
        // Avro has no byte type, so the field is stored as an int; a stored -1 masks to 255 and
        // casts back to (byte) -1.
        return (byte) (value & 0xff);
    }

    @Override
    public Date getDate(int index) {
        return AvroHelper.decodeDate(getAs(index));
    }

    @Override
    public BigDecimal getDecimal(int index) {
        // The fixed bytes hold only the unscaled integer, so precision and scale come from the
        // Flint schema. A byte length that does not match the precision throws
        // IllegalArgumentException.
        SchemaField field = schema.getFields().get(index);
        return AvroHelper.decodeDecimal(getAs(index), field.getPrecision(), field.getScale());
    }

    @Override
    public double getDouble(int index) {
        return (Double) getAs(index);
    }

    @Override
    public float getFloat(int index) {
        return (Float) getAs(index);
    }

    @Override
    public int getInt(int index) {
        return (Integer) getAs(index);
    }

    @Override
    public long getLong(int index) {
        return (Long) getAs(index);
    }

    @Override
    public short getShort(int index) {
        Integer value = getAs(index);
        return (short) (value & 0xffff);
    }

    @Override
    public String getString(int index) {
        Utf8 value = getAs(index);
        return value.toString();
    }

    @Override
    public Timestamp getTimestamp(int index) {
        return AvroHelper.decodeTimestamp(getAs(index));
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
