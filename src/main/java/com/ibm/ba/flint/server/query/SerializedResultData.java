/*
 * Represents a cached result kept as files and described by a SerializedResultInfo, the record
 * ResultSerializer produces. openReader passes the recorded schema, path and format to a
 * ResultDeserializer to read the rows back. Validity is only whether the path still exists, and
 * dispose deletes it recursively. It reports no Spark storage info, and writing to a sink throws.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.hadoop.fs.FSUtils;
import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ResultDeserializer;
import com.ibm.ba.flint.util.RowReader;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SerializedResultData implements CachedResultData {

  private final SerializedResultInfo resultInfo;
  private final FileSystem storageFS;
  private final ResultDeserializer deserializer;

  public SerializedResultData(SerializedResultInfo resultInfo, FileSystem storageFS, ResultDeserializer deserializer) {
    Objects.requireNonNull(resultInfo, "resultInfo must not be null");
    Objects.requireNonNull(storageFS, "storageFS must not be null");
    Objects.requireNonNull(deserializer, "deserializer must not be null");
    this.resultInfo = resultInfo;
    this.storageFS = storageFS;
    this.deserializer = deserializer;
  }
  
  @Override
  public Schema getSchema() {
    return resultInfo.getSchema();
  }

  @Override
  public Optional<DatasetStorageInfo> getPersistedStorageInfo() {
    return Optional.empty();
  }
  
  @Override
  public Optional<SerializedResultInfo> getSerializedResultInfo() {
    return Optional.of(resultInfo);
  }

  @Override
  public boolean isValid() {
    // An I/O error during the check counts as invalid, so unreachable storage is treated like
    // deleted data.
    try {
      return storageFS.exists(new Path(resultInfo.getPath()));
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public RowReader openReader() throws IOException {
    return deserializer.deserialize(getSchema(), new Path(resultInfo.getPath()), resultInfo.getFormat());
  }

  /**
   * Write cached data to the provided sink
   */
  @Override
  public void write(SinkWriter sinkWriter) {
    throw new UnsupportedOperationException("Operation is not yet supported");
  }
  
  @Override
  public void dispose() {
    Path path = new Path(resultInfo.getPath());
    // The outcome of the delete is not checked, so dispose gives no sign whether the files were
    // removed.
    FSUtils.deleteQuietly(storageFS, path, true);
  }
}
