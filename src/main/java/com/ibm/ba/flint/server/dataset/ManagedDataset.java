package com.ibm.ba.flint.server.dataset;

import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.types.Schema;

import java.time.Instant;
import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A {@link ManagedDataset} includes the {@link Dataset} instance and the metadata associated with it.
 */
public interface ManagedDataset {
    /**
     * Returns the logical name of the dataset
     *
     * @return the name of the dataset
     */
    String getName();

    /**
     * Returns the spec of the dataset
     *
     * @return the spec of the dataset
     */
    DatasetSpec getDatasetSpec();

    /**
     * Returns the cache options of the dataset
     *
     * @return the cache options of the dataset
     */
    CacheOptions getCacheOptions();

    /**
     * Returns the underlying {@link Dataset} instance
     *
     * @return the underlying {@link Dataset} instance
     */
    Dataset<Row> getDataset();

    /**
     * Returns the schema of the dataset
     *
     * @return the schema of the dataset
     */
    Schema getSchema();

    /**
     * Returns the number of partitions
     *
     * @return the number of partitions
     */
    int getPartitionCount();

    /**
     * Returns the size of the dataset in bytes
     *
     * @return the size of the dataset in bytes
     */
    long getSizeInBytes();

    /**
     * Returns the row count if calculated.
     *
     * @return the row count
     */
    Optional<Long> getRowCount();

    /**
     * Returns the number of times the dataset has been touched.
     *
     * @return the number of times the dataset has been touched.
     */
    long getTouchCount();

    /**
     * Returns the number of queries executed (logical query plan creation).
     *
     * @return the number of queries executed
     */
    long getQueryCount();

    /**
     * Returns true if the persisted query result is cached in memory, false otherwise.
     *
     * @return true if the persisted query result is cached in memory, false otherwise.
     */
    boolean isCached();

    /**
     * Returns the storage info of the dataset
     *
     * @return the storage info
     */
    DatasetStorageInfo getStorageInfo();

    /**
     * Returns the time when the dataset was created.
     *
     * @return the creation time
     */
    Instant getCreatedTime();

    /**
     * Returns the time when the dataset was refreshed.
     *
     * @return the refreshed time
     */
    Instant getRefreshedTime();

    /**
     * Returns the time the dataset was last touched.
     *
     * @return the last touched time
     */
    Instant getTouchedTime();

    /**
     * Returns true if the dataset was removed (or dropped)
     *
     * @return true if the dataset was removed (or dropped), false otherwise
     */
    boolean isDisposed();

}
