namespace java com.ibm.ba.flint.thrift.sinks

/** Writes nothing. */
struct NullSink {}

struct FileSink {
  1: string path,
  2: string format,
  3: optional map<string, string> options
}

struct JdbcSink {
  1: string url,
  2: string table,
  3: map<string, string> properties,
  4: optional map<string, string> options
}

union AnySink {
  1: NullSink nul,
  2: FileSink file,
  3: JdbcSink jdbc
}

/** ERROR fails when the target exists. */
enum ConflictAction {
  ERROR = 0,
  APPEND = 1,
  OVERWRITE = 2,
  IGNORE = 3
}

struct BucketBy {
  1: i32 numBuckets,
  2: list<string> fields
}

struct SaveOptions {
  1: optional list<string> partitionBy,
  2: optional BucketBy bucketBy,
  3: optional list<string> sortBy,
  4: optional ConflictAction conflictAction,
  5: optional i32 numPartitions
}
