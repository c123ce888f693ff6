/*
 * Contract for a cached query result: its key and cache strategy, access time and count, row and
 * disk size, optional persisted or serialized storage info, and state flags for pinning,
 * materialization, validity, timeout and disposal.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.ResultCacheStrategy;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;

import java.time.Instant;
import java.util.Optional;

public interface CachedResult extends Result {

  CacheKey getKey();

  ResultCacheStrategy getStrategy();

  Instant getAccessedTime();

  long getAccessCount();

  long getRowCount();

  long getDiskSizeBytes();

  Optional<DatasetStorageInfo> getPersistedStorageInfo();

  Optional<SerializedResultInfo> getSerializedResultInfo();

  boolean isPinned();

  int getPinCount();

  boolean pin();

  void unpin();

  boolean isMaterialized();

  boolean isValid();

  void invalidate();

  boolean isTimedOut();

  boolean isDisposed();

}
