namespace java com.ibm.ba.flint.thrift.core

/** The names match Spark's StorageLevel names. */
enum CacheLevel {
  NONE = 0,
  DISK_ONLY = 1,
  MEMORY_ONLY = 2,
  MEMORY_ONLY_SER = 3,
  MEMORY_AND_DISK = 4,
  MEMORY_AND_DISK_SER = 5,
  OFF_HEAP = 6
}

enum LogLevel {
  OFF = 0,
  FATAL = 1,
  ERROR = 2,
  WARN = 3,
  INFO = 4,
  DEBUG = 5,
  TRACE = 6
}

/** Also named by the contextual property request.priority. */
enum RequestPriority {
  LOW = 0,
  NORMAL = 1,
  HIGH = 2
}

enum CancellationReason {
  CLIENT_REQUESTED = 0,
  SERVER_STOPPING = 1,
  WORKLOAD_MANAGEMENT = 2
}

struct ClientInfo {
  1: i64 clientId,
  2: string remoteAddress,
  /** Epoch millis. */
  3: i64 createdTime
}

struct MemoryPoolInfo {
  1: i64 size,
  2: i64 used,
  3: i64 free
}

struct MemoryInfo {
  1: i64 pageSize,
  2: bool offHeapEnabled,
  3: i64 maxOffHeapMemory,
  4: i64 maxOnHeapStorageMemory,
  5: i64 maxOffHeapStorageMemory,
  6: i64 storageMemoryUsed,
  7: i64 executionMemoryUsed,
  8: MemoryPoolInfo onHeapStorageMemoryPool,
  9: MemoryPoolInfo offHeapStorageMemoryPool,
  10: MemoryPoolInfo onHeapExecutionMemoryPool,
  11: MemoryPoolInfo offHeapExecutionMemoryPool
}

/** requestId and stacktrace may be null. */
exception GeneralException {
  1: string requestId,
  2: string message,
  3: string stacktrace
}

exception AnalysisException {
  1: string requestId,
  2: string message,
  3: string stacktrace
}

exception CancellationException {
  1: string requestId,
  2: CancellationReason reason
}

exception TimeoutException {
  1: string requestId
}

service CoreService {
  void ping(),
  i64 getClientId(),
  list<ClientInfo> getClients(),
  list<string> getRegisteredServices(),
  MemoryInfo getMemory() throws (1: GeneralException generalEx, 2: AnalysisException analysisEx),
  string getTimeZoneId(),
  bool cancelByClientId(1: i64 clientId) throws (1: GeneralException generalEx, 2: AnalysisException analysisEx),
  /** Either argument may be null. */
  void configureLogLevels(1: LogLevel rootLevel, 2: map<string, LogLevel> loggerLevels),
  bool quiesce(1: i64 timeoutSeconds),
  void unquiesce(),
  void shutdown()
}
