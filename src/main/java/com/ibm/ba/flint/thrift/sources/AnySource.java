/*
 * A Thrift union that holds at most one of seven source descriptions (generic, CSV, JSON, Parquet,
 * ORC, JDBC, SQL), each of them a struct. The TUnion base class keeps the chosen alternative in
 * setField_ and its payload in value_. The static factories and the typed setters fill both
 * fields, and the getters check the alternative before casting. Serialization is driven by the
 * base class, which calls back into the standard-scheme and tuple-scheme hooks here with a field
 * id that is resolved through _Fields. Java serialization is routed into Thrift compact-protocol
 * encoding.
 */
package com.ibm.ba.flint.thrift.sources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TUnion;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class AnySource extends TUnion<AnySource, AnySource._Fields> {
  /**
   * Struct name that the protocol writes as the union's header when the base class serializes it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("AnySource");
  /**
   * Each descriptor pairs a wire name, the expected wire type STRUCT and a field id. The standard
   * read path compares an incoming field's type against these to decide between parsing and
   * skipping, so the ids must match the _Fields constants and findByThriftId.
   */
  private static final TField GENERIC_FIELD_DESC = new TField("generic", TType.STRUCT, (short)1);
  private static final TField CSV_FIELD_DESC = new TField("csv", TType.STRUCT, (short)2);
  private static final TField JSON_FIELD_DESC = new TField("json", TType.STRUCT, (short)3);
  private static final TField PARQUET_FIELD_DESC = new TField("parquet", TType.STRUCT, (short)4);
  private static final TField ORC_FIELD_DESC = new TField("orc", TType.STRUCT, (short)5);
  private static final TField JDBC_FIELD_DESC = new TField("jdbc", TType.STRUCT, (short)6);
  private static final TField SQL_FIELD_DESC = new TField("sql", TType.STRUCT, (short)7);

  /**
   * One constant per alternative, carrying its Thrift id (1 to 7) and its wire name. Ids and names
   * must stay in step with the descriptors and with the switch in findByThriftId.
   */
  public enum _Fields implements TFieldIdEnum {
    GENERIC((short)1, "generic"),
    CSV((short)2, "csv"),
    JSON((short)3, "json"),
    PARQUET((short)4, "parquet"),
    ORC((short)5, "orc"),
    JDBC((short)6, "jdbc"),
    SQL((short)7, "sql");

    /**
     * Name-to-constant index, filled once at class initialization from every constant's field
     * name; for example "parquet" maps to PARQUET.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Lookup by explicit switch. Any id outside 1 to 7, including 0 and negative values, falls
      // through to default and yields null.
      switch(fieldId) {
        case 1: // GENERIC
          return GENERIC;
        case 2: // CSV
          return CSV;
        case 3: // JSON
          return JSON;
        case 4: // PARQUET
          return PARQUET;
        case 5: // ORC
          return ORC;
        case 6: // JDBC
          return JDBC;
        case 7: // SQL
          return SQL;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // An unknown id becomes an IllegalArgumentException, for example "Field 9 doesn't exist!"
      // for id 9.
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @Nullable
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match against the wire names: "csv" finds CSV, while "CSV" or an
      // unknown name returns null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Schema metadata per alternative, keyed by constant. Every entry is OPTIONAL because a union
   * carries only one of them at a time.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.GENERIC, new FieldMetaData("generic", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "GenericSource")));
    tmpMap.put(_Fields.CSV, new FieldMetaData("csv", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "CsvSource")));
    tmpMap.put(_Fields.JSON, new FieldMetaData("json", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "JsonSource")));
    tmpMap.put(_Fields.PARQUET, new FieldMetaData("parquet", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "ParquetSource")));
    tmpMap.put(_Fields.ORC, new FieldMetaData("orc", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "OrcSource")));
    tmpMap.put(_Fields.JDBC, new FieldMetaData("jdbc", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "JdbcSource")));
    tmpMap.put(_Fields.SQL, new FieldMetaData("sql", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRUCT        , "SqlSource")));
    // Wrapped as unmodifiable before it is published, so the shared schema map cannot be altered
    // through this field.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the schema in Thrift's global metadata registry under AnySource.class, so generic
    // code can look it up by class.
    FieldMetaData.addStructMetaDataMap(AnySource.class, metaDataMap);
  }

  /**
   * Creates a union with no alternative set; a setter or factory must be called before the union
   * is written or its value is read.
   */
  public AnySource() {
    super();
  }

  /**
   * Goes through the TUnion constructor, which validates the pair through checkType before storing
   * it.
   */
  public AnySource(_Fields setField, Object value) {
    super(setField, value);
  }

  /**
   * deepCopy relies on this constructor, which delegates all copying of the alternative and
   * payload to TUnion.
   */
  public AnySource(AnySource other) {
    super(other);
  }
  public AnySource deepCopy() {
    return new AnySource(this);
  }

  /**
   * Each factory starts from an empty union and calls the matching setter, so a null argument
   * raises NullPointerException before any union is returned.
   */
  public static AnySource generic(GenericSource value) {
    AnySource x = new AnySource();
    x.setGeneric(value);
    return x;
  }

  public static AnySource csv(CsvSource value) {
    AnySource x = new AnySource();
    x.setCsv(value);
    return x;
  }

  public static AnySource json(JsonSource value) {
    AnySource x = new AnySource();
    x.setJson(value);
    return x;
  }

  public static AnySource parquet(ParquetSource value) {
    AnySource x = new AnySource();
    x.setParquet(value);
    return x;
  }

  public static AnySource orc(OrcSource value) {
    AnySource x = new AnySource();
    x.setOrc(value);
    return x;
  }

  public static AnySource jdbc(JdbcSource value) {
    AnySource x = new AnySource();
    x.setJdbc(value);
    return x;
  }

  public static AnySource sql(SqlSource value) {
    AnySource x = new AnySource();
    x.setSql(value);
    return x;
  }


  /**
   * Hook that the base class runs when a value is set generically by field constant. It accepts
   * the value only if its class matches the chosen alternative. For example, pairing CSV with a
   * JsonSource throws ClassCastException ending "but got JsonSource".
   */
  @Override
  protected void checkType(_Fields setField, Object value) throws ClassCastException {
    switch (setField) {
      case GENERIC:
        if (value instanceof GenericSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type GenericSource for field 'generic', but got " + value.getClass().getSimpleName());
      case CSV:
        if (value instanceof CsvSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type CsvSource for field 'csv', but got " + value.getClass().getSimpleName());
      case JSON:
        if (value instanceof JsonSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type JsonSource for field 'json', but got " + value.getClass().getSimpleName());
      case PARQUET:
        if (value instanceof ParquetSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type ParquetSource for field 'parquet', but got " + value.getClass().getSimpleName());
      case ORC:
        if (value instanceof OrcSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type OrcSource for field 'orc', but got " + value.getClass().getSimpleName());
      case JDBC:
        if (value instanceof JdbcSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type JdbcSource for field 'jdbc', but got " + value.getClass().getSimpleName());
      case SQL:
        if (value instanceof SqlSource) {
          break;
        }
        throw new ClassCastException("Was expecting value of type SqlSource for field 'sql', but got " + value.getClass().getSimpleName());
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  /**
   * Called by the base class after it has read a field header. Only a known id whose wire type is
   * STRUCT is parsed into the matching struct. For example, id 3 with type STRUCT yields a
   * JsonSource, id 3 with type I32 is skipped and yields null, and id 9 is skipped and yields
   * null. Data with an unknown or mistyped alternative is therefore consumed and dropped rather
   * than failing the read.
   */
  @Override
  protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
    _Fields setField = _Fields.findByThriftId(field.id);
    if (setField != null) {
      switch (setField) {
        case GENERIC:
          if (field.type == GENERIC_FIELD_DESC.type) {
            GenericSource generic;
            generic = new GenericSource();
            generic.read(iprot);
            return generic;
          } else {
            // Skipping still consumes the field's bytes, which keeps the protocol positioned at
            // whatever follows; returning without skipping would misalign the stream.
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case CSV:
          if (field.type == CSV_FIELD_DESC.type) {
            CsvSource csv;
            csv = new CsvSource();
            csv.read(iprot);
            return csv;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case JSON:
          if (field.type == JSON_FIELD_DESC.type) {
            JsonSource json;
            json = new JsonSource();
            json.read(iprot);
            return json;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case PARQUET:
          if (field.type == PARQUET_FIELD_DESC.type) {
            ParquetSource parquet;
            parquet = new ParquetSource();
            parquet.read(iprot);
            return parquet;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case ORC:
          if (field.type == ORC_FIELD_DESC.type) {
            OrcSource orc;
            orc = new OrcSource();
            orc.read(iprot);
            return orc;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case JDBC:
          if (field.type == JDBC_FIELD_DESC.type) {
            JdbcSource jdbc;
            jdbc = new JdbcSource();
            jdbc.read(iprot);
            return jdbc;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case SQL:
          if (field.type == SQL_FIELD_DESC.type) {
            SqlSource sql;
            sql = new SqlSource();
            sql.read(iprot);
            return sql;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        default:
          // Every constant has a case above, so this is reached only if a constant is added to
          // _Fields without a matching case here.
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      TProtocolUtil.skip(iprot, field.type);
      return null;
    }
  }

  /**
   * Writes only the payload struct. The base class writes the surrounding field header, which it
   * takes from getFieldDesc. The cast is guarded by the setters and checkType, which keep value_
   * consistent with setField_.
   */
  @Override
  protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
    switch (setField_) {
      case GENERIC:
        GenericSource generic = (GenericSource)value_;
        generic.write(oprot);
        return;
      case CSV:
        CsvSource csv = (CsvSource)value_;
        csv.write(oprot);
        return;
      case JSON:
        JsonSource json = (JsonSource)value_;
        json.write(oprot);
        return;
      case PARQUET:
        ParquetSource parquet = (ParquetSource)value_;
        parquet.write(oprot);
        return;
      case ORC:
        OrcSource orc = (OrcSource)value_;
        orc.write(oprot);
        return;
      case JDBC:
        JdbcSource jdbc = (JdbcSource)value_;
        jdbc.write(oprot);
        return;
      case SQL:
        SqlSource sql = (SqlSource)value_;
        sql.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  /**
   * The tuple scheme carries no wire type, so the id alone picks the struct to parse. An unknown
   * id cannot be skipped because its encoding is unknown, so the read fails with
   * TProtocolException instead of returning null as the standard scheme does.
   */
  @Override
  protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
    _Fields setField = _Fields.findByThriftId(fieldID);
    if (setField != null) {
      switch (setField) {
        case GENERIC:
          GenericSource generic;
          generic = new GenericSource();
          generic.read(iprot);
          return generic;
        case CSV:
          CsvSource csv;
          csv = new CsvSource();
          csv.read(iprot);
          return csv;
        case JSON:
          JsonSource json;
          json = new JsonSource();
          json.read(iprot);
          return json;
        case PARQUET:
          ParquetSource parquet;
          parquet = new ParquetSource();
          parquet.read(iprot);
          return parquet;
        case ORC:
          OrcSource orc;
          orc = new OrcSource();
          orc.read(iprot);
          return orc;
        case JDBC:
          JdbcSource jdbc;
          jdbc = new JdbcSource();
          jdbc.read(iprot);
          return jdbc;
        case SQL:
          SqlSource sql;
          sql = new SqlSource();
          sql.read(iprot);
          return sql;
        default:
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // For example, id 8 produces "Couldn't find a field with field id 8" and aborts the read.
      throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }
  }

  /**
   * Same payload-only write as the standard scheme, because the tuple encoding differs only in how
   * the base class frames the id.
   */
  @Override
  protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
    switch (setField_) {
      case GENERIC:
        GenericSource generic = (GenericSource)value_;
        generic.write(oprot);
        return;
      case CSV:
        CsvSource csv = (CsvSource)value_;
        csv.write(oprot);
        return;
      case JSON:
        JsonSource json = (JsonSource)value_;
        json.write(oprot);
        return;
      case PARQUET:
        ParquetSource parquet = (ParquetSource)value_;
        parquet.write(oprot);
        return;
      case ORC:
        OrcSource orc = (OrcSource)value_;
        orc.write(oprot);
        return;
      case JDBC:
        JdbcSource jdbc = (JdbcSource)value_;
        jdbc.write(oprot);
        return;
      case SQL:
        SqlSource sql = (SqlSource)value_;
        sql.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  /**
   * Maps each alternative to its descriptor. The base class uses it to write field headers, and
   * the typed getters use its name in their error messages.
   */
  @Override
  protected TField getFieldDesc(_Fields setField) {
    switch (setField) {
      case GENERIC:
        return GENERIC_FIELD_DESC;
      case CSV:
        return CSV_FIELD_DESC;
      case JSON:
        return JSON_FIELD_DESC;
      case PARQUET:
        return PARQUET_FIELD_DESC;
      case ORC:
        return ORC_FIELD_DESC;
      case JDBC:
        return JDBC_FIELD_DESC;
      case SQL:
        return SQL_FIELD_DESC;
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  /**
   * Strict id lookup used by the base class: unlike fieldForId, an unknown id raises
   * IllegalArgumentException instead of returning null.
   */
  @Override
  protected _Fields enumForId(short id) {
    return _Fields.findByThriftIdOrThrow(id);
  }

  /**
   * Lenient public lookup by numeric id that returns null for ids outside 1 to 7.
   */
  @Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }


  /**
   * Each getter returns the payload only when its own alternative is active. Otherwise it throws
   * and names the active one; for example, getGeneric on a union set to csv throws "Cannot get
   * field 'generic' because union is currently set to csv".
   */
  public GenericSource getGeneric() {
    if (getSetField() == _Fields.GENERIC) {
      return (GenericSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'generic' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Each setter rejects null with NullPointerException and then assigns setField_ and value_
   * directly, replacing any earlier alternative. checkType is not needed here because the
   * parameter type already fixes the class.
   */
  public void setGeneric(GenericSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.GENERIC;
    value_ = value;
  }

  public CsvSource getCsv() {
    if (getSetField() == _Fields.CSV) {
      return (CsvSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'csv' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setCsv(CsvSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.CSV;
    value_ = value;
  }

  public JsonSource getJson() {
    if (getSetField() == _Fields.JSON) {
      return (JsonSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'json' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setJson(JsonSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.JSON;
    value_ = value;
  }

  public ParquetSource getParquet() {
    if (getSetField() == _Fields.PARQUET) {
      return (ParquetSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'parquet' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setParquet(ParquetSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.PARQUET;
    value_ = value;
  }

  public OrcSource getOrc() {
    if (getSetField() == _Fields.ORC) {
      return (OrcSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'orc' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setOrc(OrcSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.ORC;
    value_ = value;
  }

  public JdbcSource getJdbc() {
    if (getSetField() == _Fields.JDBC) {
      return (JdbcSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'jdbc' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setJdbc(JdbcSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.JDBC;
    value_ = value;
  }

  public SqlSource getSql() {
    if (getSetField() == _Fields.SQL) {
      return (SqlSource)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'sql' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setSql(SqlSource value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.SQL;
    value_ = value;
  }

  /**
   * Each isSet check compares only the active alternative. The setters refuse null, so a true
   * result means the payload is present.
   */
  public boolean isSetGeneric() {
    return setField_ == _Fields.GENERIC;
  }


  public boolean isSetCsv() {
    return setField_ == _Fields.CSV;
  }


  public boolean isSetJson() {
    return setField_ == _Fields.JSON;
  }


  public boolean isSetParquet() {
    return setField_ == _Fields.PARQUET;
  }


  public boolean isSetOrc() {
    return setField_ == _Fields.ORC;
  }


  public boolean isSetJdbc() {
    return setField_ == _Fields.JDBC;
  }


  public boolean isSetSql() {
    return setField_ == _Fields.SQL;
  }


  /**
   * Only another AnySource can compare equal; any other type, or null, gives false.
   */
  public boolean equals(Object other) {
    if (other instanceof AnySource) {
      return equals((AnySource)other);
    } else {
      return false;
    }
  }

  /**
   * Equal only when both unions have the same active alternative and payloads that are equal by
   * their own equals. A CSV union and a JSON union are never equal, whatever their payloads.
   */
  public boolean equals(AnySource other) {
    return other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue());
  }

  /**
   * Orders first by alternative (enum declaration order), then by payload. For example, any CSV
   * union sorts before any JSON union, and two CSV unions are ordered by comparing their CsvSource
   * payloads.
   */
  @Override
  public int compareTo(AnySource other) {
    int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
    if (lastComparison == 0) {
      return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
    }
    return lastComparison;
  }


  /**
   * Hash of a list built from the class name, then the field id and the payload when an
   * alternative is set. Because these are the same inputs equals compares, equal unions hash
   * alike, and an unset union hashes the class name only.
   */
  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();
    list.add(this.getClass().getName());
    TFieldIdEnum setField = getSetField();
    if (setField != null) {
      list.add(setField.getThriftFieldId());
      Object value = getFieldValue();
      // An enum payload contributes its integer value rather than the enum object.
      if (value instanceof TEnum) {
        list.add(((TEnum)getFieldValue()).getValue());
      } else {
        list.add(value);
      }
    }
    return list.hashCode();
  }

  /**
   * Java serialization hook: the union is encoded with Thrift's compact protocol straight onto the
   * object stream. TException is wrapped because this method may throw only IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject. It must use the same compact protocol, or bytes written by writeObject
   * would be misread.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
