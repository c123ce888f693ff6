namespace java com.ibm.ba.flint.thrift.query

include "core.thrift"
include "types.thrift"
include "sources.thrift"
include "sinks.thrift"
include "dataset.thrift"

/** Server side only: the value of flint.result.cache.strategy. */
enum ResultCacheStrategy {
  OFF = 0,
  PERSIST = 1,
  SERIALIZE = 2
}

enum SerializationFormat {
  AVRO = 0,
  THRIFT = 1,
  THRIFT_GZIP = 2,
  THRIFT_SNAPPY = 3
}

struct SamplingOptions {
  1: double fraction = 1.0,
  2: bool withReplacement = false,
  3: optional i64 seed
}

struct CursorOptions {
  1: i32 idleSeconds = 600
}

/** Times are epoch millis. */
struct CursorInfo {
  1: string cursorId,
  2: types.Schema schema,
  3: i64 createdTime,
  4: i64 touchedTime,
  5: i64 numRowsFetched,
  6: bool exhausted
}

struct SerializedResultInfo {
  1: types.Schema schema,
  2: string path,
  3: SerializationFormat format,
  4: bool encrypted,
  5: i32 numPartitions,
  6: i64 numRows,
  7: i64 numBytes
}

/** Times are epoch millis. */
struct CachedResultInfo {
  1: string key,
  2: types.Schema schema,
  3: i64 createdTime,
  4: i64 accessedTime,
  5: i64 accessCount,
  6: optional dataset.DatasetStorageInfo persistedStorage,
  7: optional SerializedResultInfo serializedResult
}

exception NoSuchCursorException {
  1: string cursorId
}

service QueryService {
  types.ResultSet executeSqlToResultSet(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  types.ResultSet executeSqlToResultSetCacheOFF(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  CursorInfo executeSqlToCursor(1: string sql, 2: i32 timeoutSeconds, 3: CursorOptions cursorOpts,
                                4: SamplingOptions samplingOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void executeSqlToSink(1: string sql, 2: i32 timeoutSeconds, 3: sinks.AnySink sink, 4: sinks.SaveOptions saveOpts,
                        5: SamplingOptions samplingOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  SerializedResultInfo executeSqlToSerializedFile(1: string sql, 2: i32 timeoutSeconds, 3: SamplingOptions samplingOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void executeConversion(1: sources.AnySource source, 2: sinks.AnySink sink, 3: sinks.SaveOptions saveOpts,
                         4: i32 timeoutSeconds)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  bool touchCursor(1: string cursorId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  CursorInfo getCursor(1: string cursorId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchCursorException noSuchCursorEx),
  list<CursorInfo> getCursors()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void closeCursor(1: string cursorId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchCursorException noSuchCursorEx),
  list<types.Row> fetchCursorRowsList(1: string cursorId, 2: i32 maxRows)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchCursorException noSuchCursorEx),
  /** One Avro container per call. */
  list<binary> fetchCursorRowsAvro(1: string cursorId, 2: i32 maxRows)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchCursorException noSuchCursorEx),
  void rewindCursor(1: string cursorId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchCursorException noSuchCursorEx),
  list<CachedResultInfo> getCachedResults(),
  void clearCachedResults()
}
