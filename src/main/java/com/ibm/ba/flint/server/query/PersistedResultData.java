/*
 * Wraps a Spark dataset held in Spark's cache as a cached query result, serving its schema,
 * storage details, a row reader and sink writes from that one dataset. The constructor converts
 * the schema and runs a count right away, so creating one starts a Spark job, and later calls
 * reuse both values. dispose releases the data by unpersisting the dataset.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.util.spark.DatasetHelper;
import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.server.util.spark.SparkDatasetRowReader;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.RowReader;

import java.util.Objects;
import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.RDDInfo;
import org.apache.spark.storage.StorageLevel;

public class PersistedResultData implements CachedResultData {

  private final Dataset<Row> dataset;
  private final Schema schema;
  private final long numRows;
  /**
   * Volatile so storage info found on one thread is seen by others; it stays null until a lookup
   * returns a value.
   */
  private volatile RDDInfo rddInfo;

  PersistedResultData(Dataset<Row> dataset) {
    Objects.requireNonNull(dataset, "dataset must not be null");
    this.dataset = dataset;
    this.schema = ThriftServerHelper.toSchema(dataset.schema());
    
    // The row count is fetched once, when the result is created
    this.numRows = dataset.count();
  }

  @Override
  public Schema getSchema() {
    return schema;
  }

  @Override
  public Optional<DatasetStorageInfo> getPersistedStorageInfo() {
    // Reading the field once into a local keeps the null check and the use consistent; a null
    // lookup is not remembered and is retried on the next call.
    RDDInfo info = rddInfo;
    if (null == info) {
      info = DatasetHelper.getStorageInfo(dataset);
      rddInfo = info;
    }
    if (null != info) {     
      DatasetStorageInfo storageInfo = ThriftServerHelper.toDatasetStorageInfo(info);
      // The row count is the one taken at construction, not a value from the storage info.
      storageInfo.setNumCachedRows(numRows);
      return Optional.of(storageInfo);
    }
    return Optional.empty();
  }

  @Override
  public Optional<SerializedResultInfo> getSerializedResultInfo() {
    return Optional.empty();
  }

  @Override
  public boolean isValid() {
    return DatasetHelper.isCached(dataset);
  }

  @Override
  public RowReader openReader() {
    return new SparkDatasetRowReader(schema, dataset, StorageLevel.NONE());
  }

  /**
   * Write cached data to the provided sink
   */
  @Override
  public void write(SinkWriter sinkWriter) {
    sinkWriter.write(dataset);
  }
  
  @Override
  public void dispose() {
    dataset.unpersist();
  }
}
