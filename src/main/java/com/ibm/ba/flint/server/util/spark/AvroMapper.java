/*
 * Converts Spark schemas and rows to an Avro-friendly form and back. encodedSchema renames the
 * fields by position and changes their types: bytes and shorts become ints, dates become
 * year/month/day structs, timestamps become seconds/nanos structs, and decimals become binary. The
 * two factory methods build a RowMapper from one converter per column to match. Both factories
 * choose converters by the original Spark types, so each must be given the unencoded schema,
 * including for decoding.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.avro.AvroHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;

import org.apache.avro.generic.GenericFixed;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRow;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Raw Function arrays hold converters with different type parameters, which is why unchecked
 * warnings are suppressed.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public abstract class AvroMapper {
	// The field order must match the order DateToStructMapper writes and StructToDateMapper reads:
	// year, then month, then day.
	private static final StructType AVRO_DATE_TYPE = new StructType(new StructField[] {
			new StructField("year", DataTypes.IntegerType, false, Metadata.empty()),
			new StructField("month", DataTypes.IntegerType, false, Metadata.empty()),
			new StructField("day", DataTypes.IntegerType, false, Metadata.empty())
	});
	// Positions are fixed: epoch seconds as a long at index 0, and nanoseconds as an int at index
	// 1.
	private static final StructType AVRO_TIMESTAMP_TYPE = new StructType(new StructField[] {
			new StructField("seconds", DataTypes.LongType, false, Metadata.empty()),
			new StructField("nanos", DataTypes.IntegerType, false, Metadata.empty())
	});
	
	
	private AvroMapper() { }
	
	
	public static StructType encodedSchema(StructType schema) {
		StructField[] newFields = new StructField[schema.size()];
		StringBuilder fieldNameBuilder = new StringBuilder(10);
		for (int i = 0; i < schema.size(); i++) {
			StructField field = schema.fields()[i];
			DataType type = field.dataType();
			fieldNameBuilder.setLength(0);
			// Original names are dropped, so the third field becomes "C2" whatever it was called.
			// Nullability and metadata are carried over unchanged.
			String newFieldName = fieldNameBuilder.append('C').append(i).toString();
			if ((DataTypes.ByteType == type) || (DataTypes.ShortType == type)) {
				newFields[i] = new StructField(newFieldName, DataTypes.IntegerType, field.nullable(), field.metadata());
			} else if (DataTypes.DateType.equals(type)) {
				newFields[i] = new StructField(newFieldName, AVRO_DATE_TYPE, field.nullable(), field.metadata());
			} else if (DataTypes.TimestampType.equals(type)) {
				newFields[i] = new StructField(newFieldName, AVRO_TIMESTAMP_TYPE, field.nullable(), field.metadata());
			} else if (type instanceof DecimalType) {
				// The decimal's precision and scale are not kept in the encoded schema, so
				// decoding needs the original DecimalType.
				newFields[i] = new StructField(newFieldName, DataTypes.BinaryType, field.nullable(), field.metadata());
			} else {
				newFields[i] = new StructField(newFieldName, field.dataType(), field.nullable(), field.metadata());
			}
		}
		
		return new StructType(newFields);
	}
	
	
	// If the encoded schema were passed instead, its int, struct and binary columns would match no
	// special case and get identity converters.
	public static Function<Row, Row> newDecodingRowMapper(StructType schema) {
		Function[] fieldMappers = new Function[schema.size()];
		for (int i = 0; i < schema.size(); i++) {
			DataType type = schema.fields()[i].dataType();
			if (DataTypes.ByteType == type) {
				fieldMappers[i] = new IntegerToByteMapper();
			} else if (DataTypes.ShortType == type) {
				fieldMappers[i] = new IntegerToShortMapper();
			} else if (DataTypes.DateType.equals(type)) {
				fieldMappers[i] = new StructToDateMapper();
			} else if (DataTypes.TimestampType.equals(type)) {
				fieldMappers[i] = new StructToTimestampMapper();
			} else if (type instanceof DecimalType) {
				DecimalType decType = (DecimalType)type;
				// Decoding needs only the scale; the unscaled value comes from the bytes.
				fieldMappers[i] = new FixedToBigDecimalMapper(decType.scale());
			} else {
				fieldMappers[i] = new IdentityMapper();
			}
		}

		return new RowMapper(fieldMappers);
	}
	
	
	public static Function<Row, Row> newEncodingRowMapper(StructType schema) {
		Function[] fieldMappers = new Function[schema.size()];
		for (int i = 0; i < schema.size(); i++) {
			DataType type = schema.fields()[i].dataType();
			if (DataTypes.ByteType == type) {
				fieldMappers[i] = new ByteToIntegerMapper();
			} else if (DataTypes.ShortType == type) {
				fieldMappers[i] = new ShortToIntegerMapper();
			} else if (DataTypes.DateType.equals(type)) {
				fieldMappers[i] = new DateToStructMapper();
			} else if (DataTypes.TimestampType.equals(type)) {
				fieldMappers[i] = new TimestampToStructMapper();
			} else if (type instanceof DecimalType) {
				DecimalType decType = (DecimalType)type;
				fieldMappers[i] = new BigDecimalToFixedMapper(decType.precision(), decType.scale());
			} else {
				fieldMappers[i] = new IdentityMapper();
			}
		}
		
		return new RowMapper(fieldMappers);
	}
	
	
	
	// Spark's Function interface is Serializable, which is why each converter declares a
	// serialVersionUID.
	private static final class IdentityMapper implements Function<Object, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public Object call(Object value) {
			return value;
		}
	}
	
	
	private static final class ByteToIntegerMapper implements Function<Byte, Integer> {
		private static final long serialVersionUID = 1L;

		@Override
		public Integer call(Byte value) {
			if (null == value)
				return null;
			return value.intValue();
		}
	}
	
	
	private static final class IntegerToByteMapper implements Function<Integer, Byte> {
		private static final long serialVersionUID = 1L;

		@Override
		public Byte call(Integer value) {
			if (null == value)
				return null;
			// Narrowing wraps values outside the byte range, so 200 becomes -56.
			return value.byteValue();
		}
	}
	
	
	private static final class ShortToIntegerMapper implements Function<Short, Integer> {
		private static final long serialVersionUID = 1L;

		@Override
		public Integer call(Short value) {
			if (null == value)
				return null;
			return value.intValue();
		}
	}
	
	
	private static final class IntegerToShortMapper implements Function<Integer, Short> {
		private static final long serialVersionUID = 1L;

		@Override
		public Short call(Integer value) {
			if (null == value)
				return null;
			// Narrowing wraps values outside the short range, so 40000 becomes -25536.
			return value.shortValue();
		}
	}
	

	public static final class StructToDateMapper implements Function<Row, Date> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Date call(Row dateRec) {
			if (null == dateRec)
				return null;
			if (dateRec.length() != 3)
				throw new IllegalArgumentException("StructToDateMapper expects a row of length 3, but received length of " + dateRec.length());
			// LocalDate.of throws DateTimeException for an impossible combination, such as month 2
			// with day 30.
			return Date.valueOf(LocalDate.of(dateRec.getInt(0), dateRec.getInt(1), dateRec.getInt(2)));
		}
	}
	
	
	public static final class DateToStructMapper implements Function<Date, Row> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Row call(Date date) {
			if (null == date)
				return null;
			LocalDate localDate = date.toLocalDate();
			// The month is 1-based, as LocalDate reports it.
			return new GenericRow(new Object[] {
					localDate.getYear(),
					localDate.getMonthValue(),
					localDate.getDayOfMonth()
			});
		}
	}
	
	
	public static final class StructToTimestampMapper implements Function<Row, Timestamp> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Timestamp call(Row tsRec) {
			if (null == tsRec)
				return null;
			if (tsRec.length() != 2)
				throw new IllegalArgumentException("StructToTimestampMapper expects a row of length 2, but received length of " + tsRec.length());
			// Instant.ofEpochSecond normalizes a nanosecond value of one billion or more into
			// extra seconds.
			return Timestamp.from(Instant.ofEpochSecond(tsRec.getLong(0), tsRec.getInt(1)));
		}
	}
	
	
	public static final class TimestampToStructMapper implements Function<Timestamp, Row> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Row call(Timestamp ts) {
			if (null == ts)
				return null;
			Instant instant = ts.toInstant();
			// getNano is never negative, so an instant half a second before the epoch encodes as
			// (-1, 500000000).
			return new GenericRow(new Object[] {
					instant.getEpochSecond(),
					instant.getNano()
			});
		}
	}
	
	
	public static final class FixedToBigDecimalMapper implements Function<byte[], BigDecimal> {
		private static final long serialVersionUID = 1L;
		
		private final int scale;
		
		
		public FixedToBigDecimalMapper(int theScale) {
			this.scale = theScale;
		}
		
		@Override
		public BigDecimal call(byte[] fixed) {
			if (null == fixed)
				return null;
			// Only 4, 8 or 16 bytes are accepted. The bytes are read as a big-endian
			// two's-complement unscaled value: 0x000004D2 with scale 2 gives 12.34.
			if ((fixed.length != 4) && (fixed.length != 8) && (fixed.length != 16)) {
				throw new IllegalArgumentException("FixedToBigDecimalMapper expects a byte array of length 4, 8 or 16, but received length of " + fixed.length);
			}
			return new BigDecimal(new BigInteger(fixed), scale);
		}
	}
	
	
	public static final class BigDecimalToFixedMapper implements Function<BigDecimal, byte[]> {
		private static final long serialVersionUID = 1L;
		private final int precision;
		private final int scale;
		
		
		public BigDecimalToFixedMapper(int precision, int scale) {
			this.precision = precision;
			this.scale = scale;
		}

		@Override
		public byte[] call(BigDecimal decimal) {
			if (null == decimal)
				return null;
			// Precision and scale come from the original DecimalType given to the factory.
			GenericFixed fixed = AvroHelper.encodeDecimal(decimal, this.precision, this.scale);
			return fixed.bytes();
		}
	}
	

	// Applies the converter at each position to the matching column. A null row maps to null, and
	// a null column value passes through every converter as null.
	private static final class RowMapper implements Function<Row, Row> {
		private static final long serialVersionUID = 1L;
		private final Function<?, ?>[] fieldMappers;

		RowMapper(Function<?, ?>[] theFieldMappers) {
			this.fieldMappers = theFieldMappers;
		}
		
		@Override
		public Row call(Row inRow) throws Exception {
			if (null == inRow)
				return null;
			int len = inRow.length();
			// The converter count equals the schema size, so a row with a different column count
			// is rejected before any conversion.
			if (len != fieldMappers.length)
				throw new IllegalArgumentException("RowMapper expects a row of length " + fieldMappers.length + ", but received length of " + len);
			Object[] outValues = new Object[len];
			for (int i = 0; i < len; i++) {
				// The raw call skips compile-time checks; a column value of an unexpected class
				// fails with ClassCastException inside the converter.
				outValues[i] = ((Function)fieldMappers[i]).call(inRow.get(i));
			}
			return new GenericRow(outValues);
		}
	}
}
