package com.ibm.ba.flint.server.buffer;

import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.Row;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * A server-side buffer that collects rows sent by a client in batches, to be saved to a sink.
 */
public interface RowBuffer {
    /**
     * @return The unique id of this buffer
     */
    String getId();

    /**
     * @return The spec this buffer was created with
     */
    RowBufferSpec getBufferSpec();

    /**
     * @return The path to the buffer data in the underlying storage
     */
    Path getStoragePath();

    /**
     * @return The time this buffer was created
     */
    Instant getCreatedTime();

    /**
     * @return The time this buffer was last used
     */
    Instant getTouchedTime();

    /**
     * @return The batches of this buffer by index
     */
    Map<Integer, RowBatch> getBatches();

    /**
     * @return Whether this buffer has been disposed
     */
    boolean isDisposed();

    /**
     * Stores the rows as the batch with the given index.
     */
    void putRowList(int batchIndex, List<Row> rows, RequestContext requestContext) throws GeneralException;

    /**
     * Stores the Avro-encoded rows as the batch with the given index.
     */
    void putAvro(int batchIndex, List<ByteBuffer> avroData, RequestContext requestContext) throws GeneralException;

    /**
     * Writes all batches of this buffer to the sink.
     */
    void save(AnySink sink, SaveOptions saveOpts, RequestContext requestContext) throws GeneralException;
}
