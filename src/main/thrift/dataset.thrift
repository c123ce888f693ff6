namespace java com.ibm.ba.flint.thrift.dataset

include "core.thrift"
include "types.thrift"
include "sources.thrift"

enum CacheStrategy {
  OFF = 0,
  FOREGROUND = 1,
  BACKGROUND = 2
}

struct CacheOptions {
  1: CacheStrategy strategy = CacheStrategy.FOREGROUND,
  2: core.CacheLevel level = core.CacheLevel.MEMORY_AND_DISK,
  3: i32 idleSeconds = 3600,
  4: core.RequestPriority backgroundPriority = core.RequestPriority.LOW
}

struct AnalyzeOptions {
  1: optional bool sizeInBytesFromSample,
  2: optional bool rowCountComputed,
  3: optional i64 customRowCount,
  4: optional i64 customSizeInBytes
}

struct DatasetSpec {
  1: string name,
  2: sources.AnySource source,
  3: optional i32 idleSeconds = 3600,
  4: optional AnalyzeOptions analyzeOptions
}

struct FieldStats {
  1: i64 nullCount,
  2: i64 distinctCount,
  3: i64 avgLen,
  4: i64 maxLen,
  5: optional types.AnyValue min,
  6: optional types.AnyValue max
}

struct DatasetStats {
  1: i64 sizeInBytes,
  2: optional i64 rowCount,
  3: optional map<string, FieldStats> fields
}

struct DatasetStorageInfo {
  1: i64 memSize,
  2: i64 diskSize,
  3: i32 numPartitions,
  4: i32 numCachedPartitions,
  5: i64 numCachedRows
}

/** Times are epoch millis. */
struct DatasetInfo {
  1: DatasetSpec spec,
  2: CacheOptions cacheOptions,
  3: types.Schema schema,
  4: i32 partitionCount,
  5: i64 touchCount,
  6: i64 queryCount,
  7: i64 createdTime,
  8: i64 refreshedTime,
  9: i64 touchedTime,
  10: bool cached,
  11: optional DatasetStats stats
}

exception NoSuchDatasetException {
  1: string name
}

service DatasetService {
  DatasetInfo getDataset(1: string name)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchDatasetException noSuchDatasetEx),
  list<DatasetInfo> getDatasets()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  DatasetStorageInfo getDatasetStorage(1: string name)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchDatasetException noSuchDatasetEx),
  /** cacheOpts may be null for the defaults. */
  void prepareDataset(1: DatasetSpec spec, 2: CacheOptions cacheOpts)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void refreshDataset(1: string name)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchDatasetException noSuchDatasetEx),
  bool touchDataset(1: string name)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  void removeDataset(1: string name)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx,
            5: NoSuchDatasetException noSuchDatasetEx)
}
