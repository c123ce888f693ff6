namespace java com.ibm.ba.flint.thrift.buffer

include "core.thrift"
include "types.thrift"
include "sinks.thrift"

struct RowBufferSpec {
  1: types.Schema schema,
  2: i32 idleSeconds = 600
}

/** Times are epoch millis. */
struct RowBatchInfo {
  1: i32 index,
  2: i64 createdTime,
  3: i64 storageSize,
  4: string storagePath
}

/** Times are epoch millis; batches are keyed by batch index. */
struct RowBufferInfo {
  1: string bufferId,
  2: RowBufferSpec spec,
  3: i64 createdTime,
  4: i64 touchedTime,
  5: map<i32, RowBatchInfo> batches,
  6: i64 totalStorageSize
}

exception NoSuchRowBufferException {
  1: string bufferId
}

service RowBufferService {
  bool touchRowBuffer(1: string bufferId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  RowBufferInfo getRowBuffer(1: string bufferId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchRowBufferException noSuchRowBufferEx),
  list<RowBufferInfo> getRowBuffers()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  /** Returns the new buffer id. */
  string createRowBuffer(1: RowBufferSpec spec)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void removeRowBuffer(1: string bufferId)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchRowBufferException noSuchRowBufferEx),
  void putRowBufferList(1: string bufferId, 2: i32 batchIndex, 3: list<types.Row> rows)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchRowBufferException noSuchRowBufferEx),
  void putRowBufferAvro(1: string bufferId, 2: i32 batchIndex, 3: list<binary> avroData)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchRowBufferException noSuchRowBufferEx),
  void saveRowBuffer(1: string bufferId, 2: sinks.AnySink sink, 3: sinks.SaveOptions saveOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchRowBufferException noSuchRowBufferEx)
}
