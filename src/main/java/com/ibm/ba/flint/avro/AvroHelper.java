package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.ba.flint.util.DecimalUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;

/**
 * Converts between Flint schemas and values and the Avro schemas and generic records used to store
 * them. Decimals, dates and timestamps use named fixed and record types that are shared by every
 * column of that kind.
 */
@SuppressWarnings("PMD.ShortVariable")
public class AvroHelper {
    private static final String DECIMAL4_FIXED = "decimal4";
    /**
     * The fixed types hold only the unscaled bytes. Precision and scale are not written into the
     * Avro schema, so a reader must get them from the Flint schema.
     */
    private static final Schema DECIMAL4_SCHEMA = SchemaBuilder.builder().fixed(DECIMAL4_FIXED).size(4);

    private static final String DECIMAL8_FIXED = "decimal8";
    private static final Schema DECIMAL8_SCHEMA = SchemaBuilder.builder().fixed(DECIMAL8_FIXED).size(8);

    private static final String DECIMAL16_FIXED = "decimal16";
    private static final Schema DECIMAL16_SCHEMA = SchemaBuilder.builder().fixed(DECIMAL16_FIXED).size(16);

    private static final String DATE_RECORD = "date";
    private static final String DATE_YEAR_FIELD = "year";
    private static final String DATE_MONTH_FIELD = "month";
    private static final String DATE_DAY_FIELD = "day";
    private static final Schema DATE_SCHEMA = SchemaBuilder.builder().record(DATE_RECORD).fields()
            .requiredInt(DATE_YEAR_FIELD).requiredInt(DATE_MONTH_FIELD).requiredInt(DATE_DAY_FIELD).endRecord();

    private static final String TIMESTAMP_RECORD = "timestamp";
    private static final String TIMESTAMP_SECONDS_FIELD = "seconds";
    private static final String TIMESTAMP_NANOS_FIELD = "nanos";
    private static final Schema TIMESTAMP_SCHEMA = SchemaBuilder.builder().record(TIMESTAMP_RECORD).fields()
            .requiredLong(TIMESTAMP_SECONDS_FIELD).requiredInt(TIMESTAMP_NANOS_FIELD).endRecord();

    private static final Schema NULL_SCHEMA = Schema.create(Schema.Type.NULL);

    /**
    * Do not allow usage of this class, since it contains only static methods
    */
    private AvroHelper() {
    }

    /**
     * @param flintSchema a schema using Flint types
     * @return an equivalent Avro schema
     */
    public static Schema toAvroSchema(com.ibm.ba.flint.thrift.types.Schema flintSchema) {

        // Columns are named by position (C0, C1, ...), not by the Flint field names. Reader and
        // writer therefore match only when their Flint schemas list fields in the same order.
        SchemaBuilder.FieldAssembler<Schema> assembler = SchemaBuilder.record("row").fields();

        int fieldIndex = 0;

        for (SchemaField field : flintSchema.getFields()) {
            assembleField(field, fieldIndex++, assembler);
        }

        return assembler.endRecord();
    }

    /**
     * @param precision The precision.
     * @param scale The scale.
     * @return An Avro fixed type sized to hold the unscaled decimal.
     */
    public static Schema getDecimalType(int precision, int scale) {
        // Accepts precisions from 1 through 38 and scales from 0 through the precision. Anything
        // else fails here, before a schema is built.
        if (precision < 1 || precision > 38) {
            throw new IllegalArgumentException("precision must be >= 1 and <= 38");
        }
        if (scale < 0 || scale > precision) {
            throw new IllegalArgumentException("scale must be >= 0 and <= precision");
        }

        int byteLength = DecimalUtil.decimalPrecisionToByteLength(precision);
        // Any byte length other than 4 or 8 maps to the 16-byte type. This relies on DecimalUtil
        // returning only these three sizes for precision 1..38.
        switch (byteLength) {
            case 4:
                return DECIMAL4_SCHEMA;

            case 8:
                return DECIMAL8_SCHEMA;

            default:
                return DECIMAL16_SCHEMA;
        }
    }

    /**
     * @param precision The precision.
     * @return A generic fixed for holding bytes representing the unscaled decimal.
     */
    public static GenericFixed createDecimalFixed(int precision) {
        // Scale has no effect on the byte size, so 0 passes validation for any precision.
        return new GenericData.Fixed(getDecimalType(precision, 0));
    }

    /**
     * @return A generic record with the fields of the date type.
     */
    public static GenericRecord createDateRecord() {
        return new GenericData.Record(DATE_SCHEMA);
    }

    /**
     * @return A generic record with the fields of the timestamp type.
     */
    public static GenericRecord createTimestampRecord() {
        return new GenericData.Record(TIMESTAMP_SCHEMA);
    }

    /**
     * @param decimal The decimal to be encoded.
     * @param precision The precision for the encoded decimal.
     * @param scale The scale for the encoded decimal.
     * @return A generic fixed representing the encoded decimal.
     */
    public static GenericFixed encodeDecimal(BigDecimal decimal, int precision, int scale) {
        // The value is first adjusted to the target precision and scale. The unscaled bytes
        // written afterward then match the scale used by decodeDecimal.
        BigDecimal adjusted = DecimalUtil.adjustDecimalForPrecisionAndScale(decimal, precision, scale);
        GenericFixed fixed = createDecimalFixed(precision);
        byte[] fixedBytes = fixed.bytes();
        // Fills the byte array of the fixed itself, so the returned fixed already carries the
        // encoding.
        DecimalUtil.decimalToUnscaledBytes(adjusted, precision, fixedBytes);
        return fixed;
    }

    /**
     * @param fixed A generic fixed containing the unscaled decimal.
     * @param precision The precision for the encoded decimal.
     * @param scale The scale for the encoded decimal.
     * @return The decoded decimal.
     */
    public static BigDecimal decodeDecimal(GenericFixed fixed, int precision, int scale) {
        // A width mismatch means the data was written with a different precision. Decoding it
        // anyway would yield a wrong value, so it is rejected.
        if (fixed.bytes().length != DecimalUtil.decimalPrecisionToByteLength(precision)) {
            throw new IllegalArgumentException("byte length of field is not consistent with precision of decimal type");
        }
        // The bytes are read as big-endian two's complement. For example, bytes 00 00 04 D2 with
        // scale 2 decode to 12.34.
        BigInteger unscaledVal = new BigInteger(fixed.bytes());
        return new BigDecimal(unscaledVal, scale);
    }

    /**
     * @param value A date.
     * @return The date encoded as a generic record with year, month and day fields.
     */
    public static GenericRecord encodeDate(Date value) {
        GenericRecord record = createDateRecord();
        // Stored as calendar year, month and day rather than epoch millis. A decoded date keeps
        // the same calendar day even when the JVM time zone changes.
        LocalDate localDate = value.toLocalDate();
        record.put(DATE_YEAR_FIELD, localDate.getYear());
        record.put(DATE_MONTH_FIELD, localDate.getMonthValue());
        record.put(DATE_DAY_FIELD, localDate.getDayOfMonth());
        return record;
    }

    /**
     * @param record A generic record.
     * @return The date.
     */
    public static Date decodeDate(GenericRecord record) {
        int year = (int) record.get(DATE_YEAR_FIELD);
        int month = (int) record.get(DATE_MONTH_FIELD);
        int day = (int) record.get(DATE_DAY_FIELD);

        // Fails if the stored fields do not form a valid calendar date.
        return Date.valueOf(LocalDate.of(year, month, day));
    }

    /**
     * @param value A timestamp.
     * @return The timestamp encoded as a generic record with epoch seconds and nanos fields.
     */
    public static GenericRecord encodeTimestamp(Timestamp value) {
        GenericRecord record = createTimestampRecord();
        // Seconds may be negative for times before the epoch. Nanos are always 0..999999999, as
        // returned by Instant.
        Instant instant = value.toInstant();
        record.put(TIMESTAMP_SECONDS_FIELD, instant.getEpochSecond());
        record.put(TIMESTAMP_NANOS_FIELD, instant.getNano());
        return record;
    }

    /**
     * @param record A generic record.
     * @return The timestamp.
     */
    public static Timestamp decodeTimestamp(GenericRecord record) {
        long seconds = (long) record.get(TIMESTAMP_SECONDS_FIELD);
        int nanos = (int) record.get(TIMESTAMP_NANOS_FIELD);

        return Timestamp.from(Instant.ofEpochSecond(seconds, nanos));
    }

    /**
     * Appends one column named "C" plus its position. An unknown Flint type becomes the null type,
     * and a nullable column becomes a union of its type and null.
     */
    private static void assembleField(
            SchemaField field, int fieldIndex, SchemaBuilder.FieldAssembler<Schema> assembler) {
        SchemaBuilder.FieldBuilder<Schema> fieldBuilder = assembler.name("C" + fieldIndex);

        Schema type;

        switch (field.getType()) {
            case BINARY:
                type = Schema.create(Schema.Type.BYTES);
                break;

            case STRING:
                type = Schema.create(Schema.Type.STRING);
                break;

            case BOOLEAN:
                type = Schema.create(Schema.Type.BOOLEAN);
                break;

            // BYTE and SHORT widen to INT because Avro has no narrower integer type. The readable
            // row narrows them back.
            case BYTE:
            case SHORT:
            case INT:
                type = Schema.create(Schema.Type.INT);
                break;

            case LONG:
                type = Schema.create(Schema.Type.LONG);
                break;

            case FLOAT:
                type = Schema.create(Schema.Type.FLOAT);
                break;

            case DOUBLE:
                type = Schema.create(Schema.Type.DOUBLE);
                break;

            case DATE:
                type = DATE_SCHEMA;
                break;

            case TIMESTAMP:
                type = TIMESTAMP_SCHEMA;
                break;

            case DECIMAL:
                type = getDecimalType(field.getPrecision(), field.getScale());
                break;

            default:
                type = NULL_SCHEMA;
                break;
        }

        // The value type comes first in the union and null second. The field has no default, so
        // every record must set a value for it.
        if (field.isNullable() && type != NULL_SCHEMA) {
            type = Schema.createUnion(Arrays.asList(type, NULL_SCHEMA));
        }

        fieldBuilder.type(type).noDefault();
    }
}
