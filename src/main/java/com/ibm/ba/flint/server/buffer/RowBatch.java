package com.ibm.ba.flint.server.buffer;

import java.time.Instant;

import org.apache.hadoop.fs.Path;

/**
 * A smaller unit within a row buffer.
 */
public interface RowBatch {
    /**
     * @return The 0-based index of this batch in its row buffer
     */
    int getIndex();

    /**
     * @return The time this batch was put into its row buffer
     */
    Instant getCreatedTime();

    /**
     * @return The size that this batch consumes in the underlying storage
     */
    long getStorageSize();

    /**
     * @return The path to the batch data in the underlying storage
     */
    Path getStoragePath();
}
