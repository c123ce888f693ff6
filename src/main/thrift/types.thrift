namespace java com.ibm.ba.flint.thrift.types

enum DataType {
  UNKNOWN = 0,
  STRING = 1,
  BOOLEAN = 2,
  BYTE = 3,
  SHORT = 4,
  INT = 5,
  LONG = 6,
  FLOAT = 7,
  DOUBLE = 8,
  DECIMAL = 9,
  DATE = 10,
  TIMESTAMP = 11,
  BINARY = 12
}

struct SchemaField {
  1: string name,
  2: DataType type,
  3: bool nullable,
  4: optional i32 precision,
  5: optional i32 scale,
  6: optional string metadata
}

struct Schema {
  1: list<SchemaField> fields
}

/** Marks a null value: a union cannot be written with no member set. */
struct NullValue {}

/** A single value; floatValue carries a float, decimalValue the plain decimal string. */
union AnyValue {
  1: NullValue nul,
  2: bool booleanValue,
  3: i8 byteValue,
  4: i16 shortValue,
  5: i32 intValue,
  6: i64 longValue,
  7: double floatValue,
  8: double doubleValue,
  9: string stringValue,
  10: binary binaryValue,
  11: string decimalValue,
  /** Days since the epoch. */
  12: i32 dateValue,
  /** Microseconds since the epoch. */
  13: i64 timestampValue
}

/** One value per schema field, in schema order. */
struct Row {
  1: list<AnyValue> values
}

struct ResultSet {
  1: Schema schema,
  2: list<Row> rows
}
