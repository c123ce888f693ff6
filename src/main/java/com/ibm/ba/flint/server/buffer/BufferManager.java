/*
 * Keeps row buffers. Each buffer is a directory under a configured root, filled with numbered Avro
 * batch files, which are later read back with Spark as one dataset and written to a sink. Buffers
 * live in a concurrent map keyed by a random UUID. Each buffer has its own read-write lock:
 * touches and timeout checks take the read lock, while puts, saves and disposal take the write
 * lock. start schedules a periodic pass that disposes buffers idle longer than their spec allows,
 * and stop cancels that pass, disposes every buffer and deletes the root.
 */
package com.ibm.ba.flint.server.buffer;

import com.ibm.ba.flint.avro.AvroRowWriter;
import com.ibm.ba.flint.hadoop.fs.FSUtils;
import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.util.spark.AvroMapper;
import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftIterableRowReader;
import com.ibm.ba.flint.util.AutoInterruptibleLock;
import com.ibm.ba.flint.util.AutoLock;
import com.ibm.ba.flint.util.AutoTryLock;
import com.ibm.ba.flint.util.SafeRunnable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.avro.util.ByteBufferOutputStream;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferManager {

    // How often (in seconds) the buffer manager should check the buffers for timeout
    private static final int MAINTENANCE_INTERVAL_SEC = 10;

    // How long (in seconds) the buffer manager will attempt to acquire a lock when checking for timeout
    private static final int MAINTENANCE_LOCK_TIMEOUT_SEC = 5;

    private static final Logger LOGGER = LoggerFactory.getLogger(BufferManager.class);

    private final FlintEnv env;
    /**
     * Root directory; each buffer gets a subdirectory named by its id, and stop deletes the whole
     * tree recursively.
     */
    private final Path buffersDir;
    /**
     * Resolved from the root path's scheme using the Hadoop configuration of the Spark session, so
     * the buffers can sit on any filesystem Hadoop supports.
     */
    private final FileSystem buffersFs;
    /**
     * Entries are removed by removeBuffer, by the timeout pass and at stop. A disposed buffer can
     * still be mapped for a moment, so every reader also checks isDisposed.
     */
    private final ConcurrentMap<String, RowBufferImpl> id2Buffer = new ConcurrentHashMap<>();

    /**
     * Assigned only by start; stop calls cancel on it, so stop must follow start.
     */
    private ScheduledFuture<?> maintenanceFuture;

    /**
     * Only resolves the root path and its filesystem; no directory exists until the first buffer
     * is created.
     */
    public BufferManager(FlintEnv env) throws IOException {
        this.env = env;
        this.buffersDir = new Path(env.getFlintConf().getMandatory(FlintConf.PROP_BUFFERS_DIR));
        this.buffersFs = buffersDir.getFileSystem(env.getSparkSession().sessionState().newHadoopConf());
    }

    public void start() {
        start(MAINTENANCE_INTERVAL_SEC);
    }

    /**
     * The first pass runs one interval after start, and each later pass starts one interval after
     * the previous pass ends. The handler given here logs any throwable reported from a pass.
     */
    synchronized void start(final long maintenanceIntervalSec) {
        this.maintenanceFuture = env.getScheduler().scheduleWithFixedDelay(
                SafeRunnable.wrapWithHandler(this::maintainBuffers,
                        t -> LOGGER.error("An unexpected error occured during buffer maintenance", t)),
                maintenanceIntervalSec, maintenanceIntervalSec, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) interrupts a pass that is running, so a pass cannot dispose buffers while the
     * loop below is also disposing them. Synchronized with start, so the two never interleave.
     */
    public synchronized void stop() {
        this.maintenanceFuture.cancel(true);
        disposeAllBuffersQuietly();
        deleteBuffersDirQuietly();
    }

    /**
     * Returns null both for unknown ids and for disposed buffers that are still in the map.
     */
    public RowBuffer getBuffer(final String bufferId) {
        final RowBuffer buffer = id2Buffer.get(bufferId);
        if (null == buffer || buffer.isDisposed())
            return null;
        return buffer;
    }

    /**
     * Builds a snapshot from the map's weakly consistent view. A buffer in the list may still be
     * disposed right after it is returned.
     */
    public List<RowBuffer> getAllBuffers() {
        final List<RowBuffer> buffers = new ArrayList<>();
        for (final RowBuffer buffer : id2Buffer.values()) {
            if (null == buffer || buffer.isDisposed()) {
                continue;
            }
            buffers.add(buffer);
        }
        return buffers;
    }

    /**
     * Pushes back the idle deadline. The read lock keeps the touch from overlapping disposal,
     * which needs the write lock. The disposed flag is checked again once the lock is held,
     * because disposal can finish between the first check and acquiring the lock. Concurrent
     * touches may share the read lock because touchedTime is volatile.
     */
    public boolean touchBuffer(final String bufferId) {
        final RowBufferImpl buffer = id2Buffer.get(bufferId);
        if (null == buffer || buffer.isDisposed())
            return false;

        try (final AutoLock lock = new AutoLock(buffer.readLock())) {
            if (buffer.isDisposed())
                return false;
            buffer.stampTouchedTime();
        }
        return true;
    }

    /**
     * Loops until a fresh UUID is registered. If putIfAbsent finds the id already taken, it
     * returns the existing buffer and the loop tries a new id. A false result from mkdirs or any
     * IOException is logged and rethrown as a GeneralException carrying the request id.
     */
    public RowBuffer createBuffer(final RowBufferSpec spec, final RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();
        while (true) {
            final String bufferId = UUID.randomUUID().toString();
            final Path bufferStoragePath = new Path(buffersDir, bufferId);
            try {
                if (!buffersFs.mkdirs(bufferStoragePath)) {
                    throw new IOException("Failed to mkdirs for buffer storage path: " + bufferStoragePath);
                }

                final RowBufferImpl buffer = new RowBufferImpl(bufferId, spec, bufferStoragePath);
                if (null == id2Buffer.putIfAbsent(bufferId, buffer)) {
                    LOGGER.info("Client [id:{}, address:{}] has created row buffer [id:{}, spec:{}, storagePath:{}, requestId:{}]",
                            client.getClientId(), client.getRemoteAddressString(), bufferId, spec, bufferStoragePath, requestContext.requestId());
                    return buffer;
                }
            } catch (final IOException ex) {
                LOGGER.error("Client [id:{}, address:{}] failed to create row buffer [id:{}, spec:{}, storagePath:{}, requestId:{}]",
                        client.getClientId(), client.getRemoteAddressString(), bufferId, spec, bufferStoragePath, requestContext.requestId(), ex);
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }
    }

    /**
     * The entry is removed before disposal, so no new lookup finds the buffer. The method returns
     * false for an unknown id, and also for an already-disposed buffer, whose entry is still
     * dropped.
     */
    public boolean removeBuffer(final String bufferId, final RequestContext requestContext) {
        final RowBufferImpl buffer = id2Buffer.remove(bufferId);
        if (null == buffer || buffer.isDisposed())
            return false;
        buffer.disposeQuietly();
        final Client client = requestContext.client();
        LOGGER.info("Client [id:{}, address:{}] has removed row buffer [id:{}, requestId:{}]",
                client.getClientId(), client.getRemoteAddressString(), buffer.getId(), requestContext.requestId());
        return true;
    }

    /**
     * Iterates over a copy of the values so that removing entries does not disturb the iteration.
     * remove(key, value) drops an entry only if it still maps to this same instance.
     */
    private void disposeAllBuffersQuietly() {
        final List<RowBufferImpl> buffers = new LinkedList<>(id2Buffer.values());
        for (final RowBufferImpl buffer : buffers) {
            buffer.disposeQuietly();
            id2Buffer.remove(buffer.getId(), buffer); // expects RowBufferImpl::equals to return true iff reference equality
        }
    }

    /**
     * The root is deleted recursively; a failure is only logged, so stop still completes.
     */
    private void deleteBuffersDirQuietly() {
        try {
            if (buffersFs.exists(buffersDir)) {
                buffersFs.delete(buffersDir, true);
            }
        } catch (final IOException ex) {
            LOGGER.error("Failed to delete buffers directory: {}", buffersDir.toString(), ex);
        }
    }

    /**
     * Works in two phases. A cheap check runs under the read lock, and disposal happens only after
     * a recheck under the write lock, because a touch can land between the two. For example, with
     * idleSeconds 60 and a touch at T, a pass at T+65 sees the buffer as timed out. If a touch
     * arrives at T+66 before the write lock is taken, the recheck finds the deadline moved to
     * T+126 and keeps the buffer.
     */
    private void maintainBuffers() {
        final List<RowBufferImpl> buffers = new LinkedList<>(id2Buffer.values());
        for (final RowBufferImpl buffer : buffers) {
            if (buffer.isDisposed())
                continue;

            boolean hasTimeout = false;
            // Each lock wait is capped at five seconds. A buffer busy with a long put or save is
            // therefore skipped this pass instead of stalling the whole pass; hasTimeout stays
            // false when the lock is not acquired.
            try (final AutoTryLock autoLock = new AutoTryLock(buffer.readLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                if (autoLock.wasAcquired() && !buffer.isDisposed()) {
                    hasTimeout = buffer.isBufferTimedOut();
                }
            } catch (final Exception ex) {
                LOGGER.error("Unexpected error while handling buffer timeout", ex);
            }

            if (hasTimeout) {
                try (final AutoTryLock autoLock = new AutoTryLock(buffer.writeLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    if (autoLock.wasAcquired() && !buffer.isDisposed()) {
                        if (buffer.isBufferTimedOut()) {
                            LOGGER.warn("Row buffer [id:{}] has expired due to inactivity ({} seconds since last touch)",
                                        buffer.getId(), Duration.between(buffer.getTouchedTime(), Instant.now()).getSeconds());
                            // The write lock is already held here, and disposeQuietly takes the
                            // same write lock again. This works only because
                            // ReentrantReadWriteLock lets the owning thread reacquire it.
                            buffer.disposeQuietly();
                            id2Buffer.remove(buffer.getId(), buffer); // expects RowBufferImpl::equals to return true iff reference equality
                        }
                    }
                } catch (final Exception ex) {
                    LOGGER.error("Unexpected error while handling buffer timeout", ex);
                }
            }
        }
    }

    /**
     * Immutable record of one stored batch file. createdTime is taken at construction, which
     * happens after the file has been written.
     */
    private static final class RowBatchImpl implements RowBatch {

        private final int index;
        private final long storageSize;
        private final Path storagePath;
        private final Instant createdTime;

        RowBatchImpl(final int theIndex, final long theStorageSize, final Path theStoragePath) {
            this.index = theIndex;
            this.storageSize = theStorageSize;
            this.storagePath = theStoragePath;
            this.createdTime = Instant.now();
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public long getStorageSize() {
            return storageSize;
        }

        @Override
        public Path getStoragePath() {
            return storagePath;
        }

        @Override
        public Instant getCreatedTime() {
            return createdTime;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * A non-static inner class, because it uses the manager's buffersFs and env. Its lock is
     * created non-fair.
     */
    private final class RowBufferImpl implements RowBuffer {

        private final String bufferId;
        private final RowBufferSpec bufferSpec;
        private final Path storagePath;
        private final Instant createdTime;
        /**
         * Keyed by batch index. Putting the same index again writes to the same file path and
         * replaces the map entry.
         */
        private final ConcurrentHashMap<Integer, RowBatchImpl> batches = new ConcurrentHashMap<>();
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

        /**
         * Volatile so that isDisposed, touches and the timeout pass can read it without the lock.
         */
        private volatile Instant touchedTime;
        private volatile boolean disposed;

        RowBufferImpl(final String theBufferId, final RowBufferSpec theBufferSpec, final Path theStoragePath) {
            this.bufferId = theBufferId;
            this.bufferSpec = theBufferSpec;
            this.storagePath = theStoragePath;
            this.createdTime = Instant.now();
            this.touchedTime = createdTime;
        }

        Lock readLock() {
            return rwLock.readLock();
        }

        Lock writeLock() {
            return rwLock.writeLock();
        }

        @Override
        public String getId() {
            return bufferId;
        }

        @Override
        public RowBufferSpec getBufferSpec() {
            return bufferSpec;
        }

        @Override
        public Path getStoragePath() {
            return storagePath;
        }

        @Override
        public Instant getCreatedTime() {
            return createdTime;
        }

        @Override
        public Instant getTouchedTime() {
            return touchedTime;
        }

        void stampTouchedTime() {
            this.touchedTime = Instant.now();
        }

        /**
         * Returns a TreeMap copy ordered by ascending index; later puts do not change the returned
         * map.
         */
        @Override
        public Map<Integer, RowBatch> getBatches() {
            return new TreeMap<>(batches);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        /**
         * Encodes the rows into an in-memory Avro stream using the buffer's schema, without taking
         * the lock, and then hands the buffers to putAvro. A negative index throws
         * IllegalArgumentException rather than GeneralException.
         */
        @Override
        public void putRowList(final int batchIndex, final List<Row> rows, final RequestContext requestContext) throws GeneralException {
            if (batchIndex < 0)
                throw new IllegalArgumentException("batchIndex < 0");

            final Schema flintSchema = bufferSpec.getSchema();
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            try (final AvroRowWriter writer = new AvroRowWriter(flintSchema, bbos);
                 final ThriftIterableRowReader reader = new ThriftIterableRowReader(flintSchema, rows)) {
                while (reader.hasMore()) {
                    writer.writeRow(reader.readRow());
                }
            } catch (final IOException ex) {
                LOGGER.error("Unexpected error converting rows to Avro", ex);
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }

            putAvro(batchIndex, bbos.getBufferList(), requestContext);
        }

        /**
         * Runs under the write lock, so puts, saves and disposal on one buffer never overlap.
         * Returns silently if the buffer is disposed or the request was canceled. Index 3, for
         * example, is stored at <storagePath>/batches/3.avro.
         */
        @Override
        public void putAvro(final int batchIndex, final List<ByteBuffer> avroData, final RequestContext requestContext)
                throws GeneralException {
            if (batchIndex < 0)
                throw new IllegalArgumentException("batchIndex < 0");

            final Client client = requestContext.client();
            final Path batchStoragePath = new Path(storagePath, "batches/" + batchIndex + ".avro");
            try {
                // Lock acquisition can be interrupted; that case is logged and converted to a
                // GeneralException below.
                try (final AutoInterruptibleLock lock = new AutoInterruptibleLock(writeLock())) {
                    if (isDisposed() || requestContext.requestStatus().hasCanceled())
                        return;

                    // Stamping both before and after the write makes the idle period start from
                    // when the write completes.
                    stampTouchedTime();

                    // The returned file length becomes the batch's storage size.
                    final long fileLen = FSUtils.saveToFile(buffersFs, batchStoragePath, avroData, true);
                    final RowBatchImpl newBatch = new RowBatchImpl(batchIndex, fileLen, batchStoragePath);
                    batches.put(batchIndex, newBatch);

                    stampTouchedTime();

                    LOGGER.info("Client [id:{}, address:{}] has put a batch [index:{}, storageSize:{}] into row buffer [id:{}, requestId:{}]",
                            client.getClientId(), client.getRemoteAddressString(), newBatch.getIndex(), newBatch.getStorageSize(), getId(), requestContext.requestId());
                }
            } catch (final InterruptedException ex) {
                LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for putting a batch [index:{}] into row buffer [id:{}, requestId:{}]",
                        client.getClientId(), client.getRemoteAddressString(), batchIndex, getId(), requestContext.requestId());
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            } catch (final IOException ex) {
                LOGGER.error("Client [id:{}, address:{}] encountered I/O error while putting a batch [index:{}] into row buffer [id:{}, requestId:{}]",
                        client.getClientId(), client.getRemoteAddressString(), batchIndex, getId(), requestContext.requestId(), ex);
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }

        /**
         * Reads all batch files into one Spark dataset and writes it through SinkWriter. The write
         * lock is held for the whole Spark job, so puts, touches and timeout checks on this buffer
         * wait until the job finishes. A null or unset sink throws IllegalArgumentException before
         * any lock is taken.
         */
        @Override
        public void save(final AnySink sink, final SaveOptions saveOpts, final RequestContext requestContext) throws GeneralException {
            if (null == sink || !sink.isSet())
                throw new IllegalArgumentException("sink was not set");

            final Client client = requestContext.client();
            try {
                try (final AutoInterruptibleLock lock = new AutoInterruptibleLock(writeLock())) {
                    if (isDisposed() || requestContext.requestStatus().hasCanceled())
                        return;

                    stampTouchedTime();

                    final Dataset<org.apache.spark.sql.Row> dataset = assembleBatches(requestContext.flintEnv().getSparkSession(), saveOpts);
                    new SinkWriter(sink, saveOpts).write(dataset);

                    stampTouchedTime();
                }
            } catch (final InterruptedException ex) {
                LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for saving row buffer [id:{}, requestId:{}]",
                        client.getClientId(), client.getRemoteAddressString(), getId(), requestContext.requestId());
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }

        /**
         * Loads every Avro file under the path with the spark-avro data source. Each row then
         * passes through the decoding mapper, and a DataFrame is rebuilt with the Spark schema
         * derived from the buffer's schema.
         */
        private Dataset<org.apache.spark.sql.Row> readAvroDataset(final Path path, final Schema flintSchema) {
            final SparkSession sparkSession = env.getSparkSession();
            final StructType sparkSchema = ThriftServerHelper.toStructType(flintSchema);
            final Dataset<org.apache.spark.sql.Row> ds = sparkSession.read().format("com.databricks.spark.avro").load(path.toString());
            final JavaRDD<org.apache.spark.sql.Row> mappedRdd = ds.javaRDD().map(AvroMapper.newDecodingRowMapper(sparkSchema));
            return sparkSession.createDataFrame(mappedRdd, sparkSchema);
        }

        /**
         * Reads the batches directory as a whole, so every file in it is included rather than only
         * the entries in the batches map. coalesce merges partitions without a shuffle and never
         * raises their count. With 40 input partitions, a request for 8 gives 8, while a request
         * for 100 leaves 40.
         */
        private Dataset<org.apache.spark.sql.Row> assembleBatches(final SparkSession sparkSession, final SaveOptions saveOpts) {
            final Schema schema = bufferSpec.getSchema();
            final Path batchesPath = new Path(storagePath, "batches");

            Dataset<org.apache.spark.sql.Row> dataset = readAvroDataset(batchesPath, schema);

            // Use the requested number of partitions, or the default parallelism when none was given
            final int numPartitions;
            if (saveOpts.isSetNumPartitions()) {
                numPartitions = saveOpts.getNumPartitions();
            } else {
                numPartitions = sparkSession.sparkContext().defaultParallelism();
            }
            // The count logged here is the number of entries in the batches map, not the number of
            // Spark partitions read.
            LOGGER.info("Row buffer [id:{}, storagePath:{}] will coalesce {} row batches into {} partitions", getId(), getStoragePath(), batches.size(), numPartitions);
            dataset = dataset.coalesce(numPartitions);
            return dataset;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }

        /**
         * The comparison is strict. With idleSeconds 300 and a touch at T, the buffer counts as
         * timed out only at instants strictly after T+300s.
         */
        boolean isBufferTimedOut() {
            if (isDisposed())
                return false; // Already disposed
            return Instant.now().isAfter(getTouchedTime().plusSeconds(bufferSpec.idleSeconds));
        }

        /**
         * Double-checked: the unlocked check skips the lock for a buffer that is already disposed,
         * and the check is repeated under the write lock. Waiting for that lock lets any running
         * put or save finish first. Any exception, including interruption while waiting, is logged
         * and never rethrown.
         */
        private void disposeQuietly() {
            if (isDisposed())
                return; // Already disposed
            try {
                try (final AutoInterruptibleLock lock = new AutoInterruptibleLock(rwLock.writeLock())) {
                    if (isDisposed())
                        return; // Already disposed
                    LOGGER.info("Disposing row buffer [id:{}, storagePath:{}]", getId(), getStoragePath());
                    this.disposed = true; // Set first, the delete may still fail and leave garbage
                    if (!FSUtils.deleteQuietly(buffersFs, storagePath, true)) {
                        LOGGER.error("Failed to delete row buffer storage: {}", storagePath);
                    }
                }
            } catch (final Exception ex) {
                LOGGER.error("Failed to dispose row buffer [id:{}, storagePath:{}]", getId(), getStoragePath(), ex);
            }
        }
    }
}
