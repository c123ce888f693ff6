namespace java com.ibm.ba.flint.thrift.sources

include "types.thrift"

struct GenericSource {
  1: string format,
  2: list<string> paths,
  3: optional map<string, string> options,
  4: optional types.Schema schema
}

struct CsvSource {
  1: list<string> paths,
  2: optional map<string, string> options,
  3: optional bool header,
  4: optional bool inferSchema,
  5: optional types.Schema schema
}

struct JsonSource {
  1: list<string> paths,
  2: optional map<string, string> options,
  3: optional types.Schema schema
}

struct ParquetSource {
  1: list<string> paths,
  2: optional map<string, string> options,
  3: optional types.Schema schema
}

struct OrcSource {
  1: list<string> paths,
  2: optional map<string, string> options,
  3: optional types.Schema schema
}

struct JdbcSource {
  1: string url,
  2: string table,
  3: optional map<string, string> properties,
  4: optional map<string, string> options
}

struct SqlSource {
  1: string sql
}

/** The build keeps the project's AnySource.java in place of the generated one. */
union AnySource {
  1: GenericSource generic,
  2: CsvSource csv,
  3: JsonSource json,
  4: ParquetSource parquet,
  5: OrcSource orc,
  6: JdbcSource jdbc,
  7: SqlSource sql
}
