/*
 * Runs Spark queries for requests and hands each result to a caller-supplied mapper, which builds
 * an in-memory row set, writes to a sink, returns serialized-file info or opens a cursor. Results
 * are produced either directly, unpinned, or through a cache keyed by the query's cache key plus
 * the strategy. doExecute decorates the query for sampling and then collation, captures Spark
 * execution ids through the local SQL execution listener, posts started, completed and failed
 * events on the message bus, and keeps a cached result pinned while the mapper runs. Cached
 * entries that are dropped wait in a trash queue until a periodic maintenance task disposes them.
 * That task also applies timeout, entry-count and disk-size limits. start must run before stop,
 * and the pin count doubles as the disposed marker.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.hadoop.fs.FSUtils;
import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.bus.MessageListenerTracker;
import com.ibm.ba.flint.server.collation.CollationUtils;
import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.collation.CollatorScope;
import com.ibm.ba.flint.server.dataset.DatasetEvents;
import com.ibm.ba.flint.server.dataset.ManagedDataset;
import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.server.util.spark.SparkDatasetRowReader;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.spark.LocalSQLExecutionListener;
import com.ibm.ba.flint.spark.SQLExecutionListener;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.ResultCacheStrategy;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftListRowWriter;
import com.ibm.ba.flint.util.MapEntries;
import com.ibm.ba.flint.util.ResultDeserializer;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.SafeRunnable;
import com.ibm.ba.flint.util.xfun.XFunction0;
import com.ibm.ba.flint.util.xfun.XFunction1;
import com.ibm.ba.flint.util.xfun.XLazy;
import com.ibm.ba.flint.util.xfun.XRunnable;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.catalyst.TableIdentifier;
import org.apache.spark.sql.execution.QueryExecution;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryManager {
    /**
     * Seconds between maintenance runs; start() uses it both as the initial delay and as the fixed
     * delay.
     */
    private static final int MAINTENANCE_INTERVAL_SEC = 10;
    /**
     * 1 << 20 = 1,048,576 bytes. Used to turn cacheMaxDiskSizeMB into bytes, and as the smallest
     * disk overage worth pruning for.
     */
    private static final long BYTES_PER_MEGABYTE = 1 << 20;
    /**
     * Sentinel written into a cached result's pin count when it is disposed. From then on pin()
     * returns false, unpin() does nothing and isDisposed() is true.
     */
    private static final int DISPOSED_PIN_COUNT = Integer.MIN_VALUE;
    private static final String MSG_CONF_VALUE_MUST_BE_GT_ZERO = "Configuration value must be > 0: ";

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryManager.class);

    private final FlintEnv env;
    private final CursorManager cursorManager;
    /**
     * Key is the query's cache key with the strategy appended. An entry replaced on a cache miss
     * is moved to cachedResultTrash, not disposed on the spot.
     */
    private final ConcurrentMap<CacheKey, CachedResultImpl> key2CachedResult = new ConcurrentHashMap<>();
    /**
     * Entries already removed from the map but not yet disposed. A non-forced disposal refuses
     * while an entry is pinned or inside its minimum keep-alive, so each maintenance run retries
     * them.
     */
    private final ConcurrentLinkedQueue<CachedResultImpl> cachedResultTrash = new ConcurrentLinkedQueue<>();
    private final ResultCacheStrategy defaultCacheStrategy;
    private final StorageLevel cachePersistStorageLevel;
    private final Path cacheSerializeStorageDir;
    private final SerializationFormat cacheSerializeFormat;
    private final FileSystem cacheSerializeStorageFS;
    private final ResultSerializer cacheSerializer;
    private final ResultDeserializer cacheDeserializer;
    private final int cacheMinKeepAliveSeconds;
    private final int cacheMaxKeepAliveSeconds;
    private final int cacheMaxEntries;
    private final int cacheMaxDiskSizeMB;
    private final MessageListenerTracker busListeners = new MessageListenerTracker();
    /**
     * Set by start and cancelled by stop, so stop expects start to have run first.
     */
    private ScheduledFuture<?> maintenanceFuture;

    /**
     * Reads every cache setting up front. The serialization directory is mandatory, and a value
     * below 1 for max keep-alive, max entries or max disk size throws IllegalArgumentException.
     * When encryption is enabled, the provider class name is mandatory and is loaded reflectively.
     */
    public QueryManager(FlintEnv env) throws Exception {
        this.env = env;

        final FlintConf conf = env.getFlintConf();
        final SparkContext sparkContext = env.getSparkSession().sparkContext();
        final Configuration hadoopConf = sparkContext.hadoopConfiguration();

        // With no configured value, results go through the cache with the PERSIST strategy.
        this.defaultCacheStrategy = conf.getEnum(FlintConf.PROP_RESULT_CACHE_STRATEGY, ResultCacheStrategy.class, ResultCacheStrategy.PERSIST);
        this.cachePersistStorageLevel = StorageLevel.fromString(conf.getWithDefault(FlintConf.PROP_RESULT_CACHE_PERSIST_STORAGE_LEVEL, FlintConf.DEFAULT_RESULT_CACHE_PERSIST_STORAGE_LEVEL));

        this.cacheSerializeStorageDir = new Path(conf.getMandatory(FlintConf.PROP_RESULT_CACHE_SERIALIZE_STORAGE_DIR));
        this.cacheSerializeStorageFS = this.cacheSerializeStorageDir.getFileSystem(hadoopConf);
        this.cacheSerializeFormat = conf.getEnum(FlintConf.PROP_RESULT_CACHE_SERIALIZE_FORMAT, SerializationFormat.class, FlintConf.DEFAULT_RESULT_CACHE_SERIALIZE_FORMAT);

        // Stays null when encryption is off. The serializer and deserializer get the same
        // provider, so files written with one can be read back with the other.
        ICryptoProvider cacheCryptoProvider = null;
        if (conf.getBooleanWithDefault(FlintConf.PROP_RESULT_CACHE_SERIALIZE_ENCRYPTED, FlintConf.DEFAULT_RESULT_CACHE_SERIALIZE_ENCRYPTED)) {
            final String cryptoProviderClassName = conf.getMandatory(FlintConf.PROP_RESULT_CACHE_SERIALIZE_CRYPTO_PROVIDER);
            cacheCryptoProvider = loadCryptoProvider(cryptoProviderClassName);
        }
        this.cacheSerializer = new ResultSerializer(sparkContext, this.cacheSerializeStorageDir, this.cacheSerializeStorageFS, cacheCryptoProvider);
        this.cacheDeserializer = new ResultDeserializer(hadoopConf, cacheCryptoProvider);
        // Negative values are clamped to 0, and 0 turns off the minimum keep-alive check in
        // dispose.
        this.cacheMinKeepAliveSeconds = Math.max(conf.getIntWithDefault(FlintConf.PROP_RESULT_CACHE_MIN_KEEP_ALIVE_SECONDS, FlintConf.DEFAULT_RESULT_CACHE_MIN_KEEP_ALIVE_SECONDS), 0);
        this.cacheMaxKeepAliveSeconds = conf.getIntWithDefault(FlintConf.PROP_RESULT_CACHE_MAX_KEEP_ALIVE_SECONDS, FlintConf.DEFAULT_RESULT_CACHE_MAX_KEEP_ALIVE_SECONDS);
        if (this.cacheMaxKeepAliveSeconds < 1) {
            throw new IllegalArgumentException(MSG_CONF_VALUE_MUST_BE_GT_ZERO + FlintConf.PROP_RESULT_CACHE_MAX_KEEP_ALIVE_SECONDS);
        }
        this.cacheMaxEntries = conf.getIntWithDefault(FlintConf.PROP_RESULT_CACHE_MAX_ENTRIES, FlintConf.DEFAULT_RESULT_CACHE_MAX_ENTRIES);
        if (this.cacheMaxEntries < 1) {
            throw new IllegalArgumentException(MSG_CONF_VALUE_MUST_BE_GT_ZERO + FlintConf.PROP_RESULT_CACHE_MAX_ENTRIES);
        }
        // Megabytes, converted later in maintainCachedResults; for example, 1024 becomes 1024 *
        // 1,048,576 bytes.
        this.cacheMaxDiskSizeMB = conf.getIntWithDefault(FlintConf.PROP_RESULT_CACHE_MAX_DISK_SIZE_MB, FlintConf.DEFAULT_RESULT_CACHE_MAX_DISK_SIZE_MB);
        if (this.cacheMaxDiskSizeMB < 1) {
            throw new IllegalArgumentException(MSG_CONF_VALUE_MUST_BE_GT_ZERO + FlintConf.PROP_RESULT_CACHE_MAX_DISK_SIZE_MB);
        }

        this.cursorManager = new CursorManager();
    }

    /**
     * Uses the default 10-second interval; the package-private overload takes any interval.
     */
    public void start() {
        start(MAINTENANCE_INTERVAL_SEC);
    }

    /**
     * Synchronized with stop, so registration and teardown cannot interleave.
     */
    synchronized void start(long maintenanceIntervalSec) {
        // Refresh and removal events both only mark matching cached results invalid. busListeners
        // records each listener so that stop can remove exactly these.
        env.getMessageBus().addListener(busListeners.track(MessageFilters.filterByType(
            m -> invalidateCachedResultsReferencingDataset(m.getDataset()), DatasetEvents.Refreshed.class
        )));
        env.getMessageBus().addListener(busListeners.track(MessageFilters.filterByType(
            m -> invalidateCachedResultsReferencingDataset(m.getDataset()), DatasetEvents.Removed.class
        )));
        // The wrapper logs a failure instead of letting it escape the task; under
        // scheduleWithFixedDelay an escaping exception would stop all later runs.
        this.maintenanceFuture = env.getScheduler().scheduleWithFixedDelay(
            SafeRunnable.wrapWithHandler(
                this::maintain,
                t -> LOGGER.error("An unexpected error occured during query maintenance", t)
            ),
            maintenanceIntervalSec, maintenanceIntervalSec, TimeUnit.SECONDS
        );
        // Clears serialized files left in the storage directory. The cache map starts empty here,
        // so no entry references them.
        FSUtils.cleanDirectoryQuietly(this.cacheSerializeStorageFS, this.cacheSerializeStorageDir);
    }

    /**
     * Listeners go first, so no invalidation lands during shutdown. Maintenance is cancelled with
     * interruption before cursors are closed. Finally all cached results are disposed with force,
     * pinned ones included.
     */
    public synchronized void stop() {
        this.busListeners.removeAll(env.getMessageBus());
        this.maintenanceFuture.cancel(true);
        cursorManager.closeAllCursorsQuietly();
        disposeAllCachedResultsQuietlyWithForce();
    }

    /**
     * Reads every row into an in-memory list inside result.consume, which runs the reader under
     * the query's collation. An IOException from the writer or reader becomes a TException built
     * from the request status.
     */
    public ResultSet executeToResultSet(Query query, SamplingOptions samplingOpts, RequestContext requestContext) throws TException {
        return doExecute(query, samplingOpts, defaultCacheStrategy, (result) -> {
            final Schema schema = result.getSchema();
            final List<Row> rows = new ArrayList<>();
            try (final ThriftListRowWriter writer = new ThriftListRowWriter(schema, rows)) {
                result.consume(reader -> {
                    while (reader.hasMore()) {
                        writer.writeRow(reader.readRow());
                    }
                }, requestContext);
            } catch (IOException ex) {
                throw ThriftServerHelper.toTException(ex, requestContext.requestStatus());
            }
            return new ResultSet(schema, rows);
        }, requestContext);
    }

    /**
     * Same mapping as executeToResultSet, but the OFF strategy makes doExecute run the query
     * directly. No cache entry is created and nothing is pinned.
     */
    public ResultSet executeToResultSetCacheOFF(Query query, SamplingOptions samplingOpts, RequestContext requestContext) throws TException {
        return doExecute(query, samplingOpts, ResultCacheStrategy.OFF, (result) -> {
            final Schema schema = result.getSchema();
            final List<Row> rows = new ArrayList<>();
            try (final ThriftListRowWriter writer = new ThriftListRowWriter(schema, rows)) {
                result.consume(reader -> {
                    while (reader.hasMore()) {
                        writer.writeRow(reader.readRow());
                    }
                }, requestContext);
            } catch (IOException ex) {
                throw ThriftServerHelper.toTException(ex, requestContext.requestStatus());
            }
            return new ResultSet(schema, rows);
        }, requestContext);
    }

    /**
     * The result writes its own data through the SinkWriter. The mapper returns null because
     * callers get nothing back.
     */
    public void executeToSink(Query query, AnySink sink, SaveOptions saveOpts, SamplingOptions samplingOpts, RequestContext requestContext) throws TException {
        doExecute(query, samplingOpts, defaultCacheStrategy, (result) -> {
            result.write(new SinkWriter(sink, saveOpts));
            return null;
        }, requestContext);
    }

    /**
     * Forcing SERIALIZE makes doExecute take the cached path, so the result is always a
     * CachedResult and the cast holds. getOrCreateCachedResult has already materialized the data,
     * so the info is normally present; an empty Optional throws instead.
     */
    public SerializedResultInfo executeToSerializedFile(Query query, SamplingOptions samplingOpts, RequestContext requestContext) throws TException {
        return doExecute(query, samplingOpts, ResultCacheStrategy.SERIALIZE, result -> {
            final CachedResult cachedResult = (CachedResult)result;
            return cachedResult.getSerializedResultInfo()
                .orElseThrow(() -> new IllegalStateException("Expected SerializedResultInfo to be non-empty"));
        }, requestContext);
    }

    /**
     * A null cursorOpts becomes a default CursorOptions. The cursor is labelled with the request
     * status description.
     */
    public Cursor executeToCursor(Query query, CursorOptions cursorOpts, SamplingOptions samplingOpts, RequestContext requestContext) throws TException {
        return doExecute(query, samplingOpts, defaultCacheStrategy, result -> {
            final CursorOptions effectiveCursorOpts = null != cursorOpts ? cursorOpts : new CursorOptions();
            final String queryDesc = requestContext.requestStatus().getDescription();
            return cursorManager.openCursor(queryDesc, effectiveCursorOpts, result);
        }, requestContext);
    }

    /**
     * Order of steps: decorate, install the execution listener, post ExecutionStarted, obtain the
     * result, check cancellation, map, then post ExecutionCompleted. Any exception posts
     * ExecutionFailed and is rethrown as a TException. The finally block always clears the
     * listener and unpins a cached result, so the result stays pinned only while the mapper runs.
     */
    private <R> R doExecute(Query query, SamplingOptions samplingOpts, ResultCacheStrategy cacheStrategy, XFunction1<R, Result, TException> resultMapper, RequestContext requestContext) throws TException {
        Query decoratedQuery = query;

        // Decorate query for sampling
        if (null != samplingOpts && samplingOpts.getFraction() < 1) {
            // A fraction of 1 or more skips sampling; for example, 1.0 keeps both the rows and the
            // cache key unchanged. Sampling is applied before collation, so the collation
            // decorator wraps it and appends its key after the sampling options.
            decoratedQuery = decorateForSampling(decoratedQuery, samplingOpts);
        }

        // Decorate for collation
        decoratedQuery = decorateForCollation(decoratedQuery);

        // Capture QueryExecution(s) and execution id(s) via local execution listener
        final List<String> capturedExecutionIds = new ArrayList<>(2);
        // Filled as Spark starts executions for this query; one query may start more than one.
        // Each list is guarded by its own lock because the suppliers below read it too.
        final List<QueryExecution> capturedQEs = new ArrayList<>(2);
        LocalSQLExecutionListener.set(new SQLExecutionListener() {
            @Override
            public void onExecutionStart(String executionId, QueryExecution qe, Instant startTime) {
                synchronized (capturedExecutionIds) {
                    capturedExecutionIds.add(executionId);
                }
                synchronized (capturedQEs) {
                    capturedQEs.add(qe);
                }
            }

            @Override
            public void onExecutionEnd(String executionId, Instant endTime) {
            }
        });

        // The suppliers return snapshot arrays. ExecutionStarted receives them because nothing has
        // executed yet; the later events receive arrays taken at that moment.
        final Supplier<String[]> executionIdSupplier = () -> {
            synchronized (capturedExecutionIds) {
                return capturedExecutionIds.toArray(new String[0]);
            }
        };
        final Supplier<QueryExecution[]> qeSupplier = () -> {
            synchronized (capturedQEs) {
                return capturedQEs.toArray(new QueryExecution[0]);
            }
        };

        // Execution started
        env.getMessageBus().post(new QueryEvents.ExecutionStarted(this, requestContext.requestStatus(), decoratedQuery, executionIdSupplier, qeSupplier));

        Result result = null;
        try {
            if (cacheStrategy != ResultCacheStrategy.OFF) {
                LOGGER.trace("Executing query through result cache:\n{}", query);
                // A query with no cache key gets a random UUID key. Its entry can then never be
                // hit again and only leaves through maintenance.
                CacheKey cacheKey = decoratedQuery.getCacheKey().orElseGet(() -> CacheKey.wrap(UUID.randomUUID()));
                result = getOrCreatePinnedCachedResult(cacheKey, cacheStrategy, decoratedQuery); // note: getOrCreate method pins the result
            } else {
                LOGGER.trace("Executing query directly:\n{}", query);
                // The direct path runs the query here and derives the Thrift schema from the Spark
                // schema.
                Dataset<org.apache.spark.sql.Row> data = decoratedQuery.execute();
                Schema schema = ThriftServerHelper.toSchema(data.schema());
                result = new DirectResultImpl(decoratedQuery, schema, data); // note: direct result is NOT pinned
            }
            final RequestStatus requestStatus = requestContext.requestStatus();
            // Checked after the result exists but before mapping, so a cancelled request does not
            // go on to read rows, write a sink or open a cursor.
            requestStatus.checkCancellation();
            R mappedResult =  resultMapper.call(result);

            // Execution completed
            env.getMessageBus().post(new QueryEvents.ExecutionCompleted(this, requestContext.requestStatus(), result, executionIdSupplier.get(), qeSupplier.get()));

            return mappedResult;
        } catch (Exception ex) {
            // Execution failed
            env.getMessageBus().post(new QueryEvents.ExecutionFailed(this, requestContext.requestStatus(), decoratedQuery, executionIdSupplier.get(), qeSupplier.get(), ex));
            // Covers failures from decoration, execution, cancellation and the mapper alike.
            throw ThriftServerHelper.toTException(ex, requestContext.requestStatus());
        } finally {
            // Unset local execution listener
            LocalSQLExecutionListener.set(null);
            // Unpin the result
            if (result instanceof CachedResult) {
                ((CachedResult)result).unpin();
            }
        }
    }

    /**
     * The returned decorator only changes the cache key and the produced dataset; everything else
     * is inherited from the wrapped query.
     */
    private Query decorateForSampling(Query query, SamplingOptions samplingOpts) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(samplingOpts);
        return new QueryDecorator(query) {
            @Override
            public Optional<CacheKey> getCacheKey() {
                // Appended only when the wrapped query has a key, so sampled and unsampled
                // results, and different fractions or seeds, get separate cache entries.
                return super.getCacheKey().map(k -> k.append(samplingOpts));
            }

            @Override
            public Dataset<org.apache.spark.sql.Row> execute() {
                if (samplingOpts.isSetSeed()) {
                    return super.execute().sample(samplingOpts.isWithReplacement(), samplingOpts.getFraction(), samplingOpts.getSeed());
                }
                // Without a seed, Spark picks a random one. A cached sample is therefore one draw,
                // reused by every hit on the same key.
                return super.execute().sample(samplingOpts.isWithReplacement(), samplingOpts.getFraction());
            }

            @Override
            public String toString() {
                return new ToStringBuilder(this, TO_STRING_STYLE)
                    .appendSuper(super.toString())
                    .append("samplingOpts", samplingOpts)
                    .build();
            }
        };
    }

    /**
     * Returns the query unchanged when it has no collator key; otherwise the decorator runs the
     * query under its collation.
     */
    private Query decorateForCollation(Query query) {
        Objects.requireNonNull(query);
        final Optional<CollatorKey> collatorKey = query.getCollatorKey();
        if (collatorKey.isPresent()) {
            final Optional<CollatorScope> collatorScope = query.getCollatorScope();
            final SparkContext sparkContext = env.getSparkSession().sparkContext();
            return new QueryDecorator(query) {
                @Override
                public Optional<CacheKey> getCacheKey() {
                    // Results with different collators never share a cache entry.
                    return super.getCacheKey().map(k -> k.append(collatorKey.get()));
                }

                /**
                 * The always-true filter on the collator key keeps each collation's plan apart, so
                 * Spark's cache manager cannot answer it with another collation's data.
                 */
                @Override
                public Dataset<org.apache.spark.sql.Row> execute() {
                    return CollationUtils.callWithCollation(XFunction0.make(super::execute, RuntimeException.class), collatorKey, collatorScope, sparkContext).call()
                        .filter(functions.lit(collatorKey.get().toString()).isNotNull());
                }

                @Override
                public String toString() {
                    return new ToStringBuilder(this, TO_STRING_STYLE)
                        .appendSuper(super.toString())
                        .append("collatorKey", collatorKey.orElse(null))
                        .append("collatorScope", collatorScope.orElse(CollatorScope.empty()))
                        .build();
                }
            };
        }
        return query;
    }

    /**
     * Cursor operations delegate to the CursorManager, which maintain() also sweeps.
     */
    public boolean touchCursor(String cursorId, RequestContext requestContext) throws TException {
        return cursorManager.touchCursor(cursorId, requestContext);
    }

    public Cursor getCursor(String cursorId) {
        return cursorManager.getCursor(cursorId);
    }

    public List<Cursor> getAllCursors() {
        return cursorManager.getAllCursors();
    }

    public boolean closeCursor(String cursorId, RequestContext requestContext) throws TException {
        return cursorManager.closeCursor(cursorId, requestContext);
    }

    public List<CachedResult> getAllCachedResults() {
        // Returns a snapshot copy; later changes to the cache are not reflected.
        return new ArrayList<>(key2CachedResult.values());
    }

    /**
     * pin() fails only when the entry was disposed between lookup and pin. The next lookup then
     * treats that disposed entry as a miss and creates a new one. The caller owns the pin and must
     * unpin.
     */
    private CachedResult getOrCreatePinnedCachedResult(CacheKey cacheKey, ResultCacheStrategy strategy, Query query) {
        CachedResult result;
        do {
            result = getOrCreateCachedResult(cacheKey, strategy, query);
        } while (!result.pin());
        return result;
    }

    private CachedResult getOrCreateCachedResult(CacheKey cacheKey, ResultCacheStrategy strategy, Query query) {
        // Appending the strategy keeps PERSIST and SERIALIZE results of the same query in separate
        // entries.
        final CacheKey strategyAwareKey = cacheKey.append(strategy);

        // The factory is only defined here. Wrapped in XLazy, it runs at the first getResultData
        // call after compute returns, so the query does not execute inside the map's per-key
        // compute.
        XFunction0<CachedResultData, RuntimeException> cacheDataFactory;
        switch (strategy) {
            case PERSIST:
                cacheDataFactory = () -> {
                    // Marks the dataset for persistence at the configured storage level.
                    final Dataset<org.apache.spark.sql.Row> persistedResult = query.execute().persist(cachePersistStorageLevel);
                    return new PersistedResultData(persistedResult);
                };
                break;
            case SERIALIZE:
                cacheDataFactory = () -> {
                    Dataset<org.apache.spark.sql.Row> result = query.execute();
                    Schema schema = ThriftServerHelper.toSchema(result.schema());
                    SerializedResultInfo serializedResult;
                    try {
                        // Writes the result to the storage directory in the configured format. The
                        // IOException is wrapped so that the factory throws only RuntimeException.
                        serializedResult = cacheSerializer.serialize(schema, result, cacheSerializeFormat);
                    } catch (IOException ex) {
                        LOGGER.error("Failed to serialize result [query={}]", query, ex);
                        throw new FlintRuntimeException("Failed to serialize result", ex);
                    }
                    return new SerializedResultData(serializedResult, cacheSerializeStorageFS, cacheDeserializer);
                };
                break;
            default:
                throw new IllegalArgumentException("Unsupported cache strategy: " + strategy);
        }

        // Decorate for collation
        final Optional<CollatorKey> collatorKey = query.getCollatorKey();
        if (collatorKey.isPresent()) {
            final Optional<CollatorScope> collatorScope = query.getCollatorScope();
            final SparkContext sparkContext = env.getSparkSession().sparkContext();
            cacheDataFactory = CollationUtils.callWithCollation(XFunction0.make(cacheDataFactory, RuntimeException.class), collatorKey, collatorScope, sparkContext);
        }

        // Built on every call but kept only when compute creates a new entry. On a hit it is
        // dropped without ever running.
        final XLazy<CachedResultData, RuntimeException> lazyCacheData = new XLazy<>(cacheDataFactory);
        // A lambda cannot assign a local, so compute reports a miss through this holder.
        final MutableBoolean created = new MutableBoolean(false);
        CachedResultImpl result = key2CachedResult.compute(strategyAwareKey, (key, cachedResult) -> {
            // A miss is an absent, disposed or invalid entry. The old entry goes to trash rather
            // than being disposed here, because it may still be pinned by another request.
            if (null == cachedResult || cachedResult.isDisposed() || !cachedResult.isValid()) {
                LOGGER.trace("Result cache miss for key:\n{}", key);
                if (null != cachedResult) {
                    cachedResultTrash.add(cachedResult);
                }
                created.setTrue();
                return new CachedResultImpl(query, key, strategy, lazyCacheData);
            } else {
                // A hit refreshes the access time and count, which drive timeouts and
                // least-recently-accessed pruning.
                cachedResult.recordAccess();
                LOGGER.trace("Result cache hit for key:\n{}", key);
                return cachedResult;
            }
        });

        // Access result data to fail early / fail fast
        try {
            // For a new entry this runs the query; for a hit it returns the stored data. On
            // failure the entry is force-disposed and removed from the map. dispose skips
            // disposing failed data, and the next call creates a fresh entry.
            result.getResultData();
        } catch (Exception ex) {
            // If this result fails, we throw it away so we can
            // try again next time with a fresh result
            disposeCachedResultQuietly(result, true);
            throw ex;
        }

        // Only the call that created the entry posts ResultCached and logs. Row and disk counts
        // are readable now because the data is materialized.
        if (created.booleanValue()) {
            env.getMessageBus().post(new QueryEvents.ResultCached(this, result));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Cached query result [{} columns, {} rows, {} bytes]", result.getColumnCount(),
                    result.getRowCount(), result.getDiskSizeBytes());
            }
        }

        return result;
    }

    /**
     * Compares the dataset name with each referenced table's unquoted identifier, so a qualified
     * identifier matches only the full qualified name. It only marks entries invalid; the next
     * lookup or maintenance run removes them. An exception from one entry is swallowed so the
     * other entries are still checked.
     */
    private void invalidateCachedResultsReferencingDataset(ManagedDataset dataset) {
        List<CachedResultImpl> results = new LinkedList<>(key2CachedResult.values());
        results.forEach(result -> {
            try {
                for (TableIdentifier tid : result.getQuery().getReferencedTables()) {
                    if (dataset.getName().equals(tid.unquotedString())) {
                        result.invalidate();
                        break;
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
        });
    }

    /**
     * Cursors are maintained first, then cached results.
     */
    void maintain() {
        cursorManager.maintainCursors();
        maintainCachedResults();
    }

    void maintainCachedResults() {
        // Works on a snapshot, so concurrent inserts or removals do not disturb the pass.
        List<CachedResultImpl> results = new LinkedList<>(key2CachedResult.values());

        // Remove invalid, disposed, and timed-out entries
        results = results.stream().filter(result -> {
            // Already disposed entries are simply dropped. Invalid and timed-out entries leave the
            // map and go to trash through disposeCachedResultLater.
            if (result.isDisposed()) {
                return false;
            }
            if (!result.isValid()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Removing an invalid cached result (created:{}, accessed:{}).\nCache key: {}",
                        result.getCreatedTime(), result.getAccessedTime(), result.getKey());
                }
                disposeCachedResultLater(result);
                return false;
            }
            if (result.isTimedOut()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Removing a cached result (created:{}, accessed:{}, diskSize:{}) due to inactivity ({} seconds since last access).\nCache key: {}",
                        result.getCreatedTime(), result.getAccessedTime(), FileUtils.byteCountToDisplaySize(result.getDiskSizeBytes()),
                        Duration.between(result.getAccessedTime(), Instant.now()).getSeconds(), result.getKey()
                    );
                }
                disposeCachedResultLater(result);
                return false;
            }
            return true;
        }).map(result -> MapEntries.entry(result.getAccessedTime(), result))
            .sorted(Map.Entry.<Instant, CachedResultImpl>comparingByKey().reversed())
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());

        // remove excess entries to avoid exceeding cacheMaxEntries
        if (results.size() > cacheMaxEntries) {
            LOGGER.warn("Result cache has too many entries (current:{}, allowed:{}); least-recently accessed entries will be pruned",
                results.size(), cacheMaxEntries);
            while (results.size() > cacheMaxEntries) {
                CachedResultImpl result = results.remove(results.size() - 1);
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Removing a cached result (created:{}, accessed:{}, diskSize:{}) to reduce cache size.\nCache key: {}",
                        result.getCreatedTime(), result.getAccessedTime(), FileUtils.byteCountToDisplaySize(result.getDiskSizeBytes()), result.getKey()
                    );
                }
                disposeCachedResultLater(result);
            }
        }

        // remove excess entries to avoid exceeding cacheMaxDiskSizeMB megabytes
        final long maxDiskBytes = cacheMaxDiskSizeMB * BYTES_PER_MEGABYTE;
        // Entries not yet materialized report 0 bytes and do not count toward the limit.
        long usedDiskBytes = results.stream().mapToLong(CachedResult::getDiskSizeBytes).sum();
        long overageDiskBytes = usedDiskBytes - maxDiskBytes;
        // Prunes only for an overage of at least 1 MB, and always keeps the most recently accessed
        // entry. Example: a 100 MB limit with 130 MB used and a 20 MB oldest entry leaves 110 MB,
        // which is still 10 MB over, so pruning continues. At 100.5 MB used nothing is pruned.
        if (overageDiskBytes >= BYTES_PER_MEGABYTE && results.size() > 1) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Result cache is using too much disk space (current:{}, allowed:{}, overage:{}); least-recently accessed entries will be pruned",
                    FileUtils.byteCountToDisplaySize(usedDiskBytes), FileUtils.byteCountToDisplaySize(maxDiskBytes), FileUtils.byteCountToDisplaySize(overageDiskBytes));
            }
            while (overageDiskBytes >= BYTES_PER_MEGABYTE && results.size() > 1) {
                CachedResultImpl result = results.remove(results.size() - 1);
                final long resultDiskBytes = result.getDiskSizeBytes();
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Removing a cached result (created:{}, accessed:{}, diskSize:{}) to reduce disk space.\nCache key: {}",
                        result.getCreatedTime(), result.getAccessedTime(), FileUtils.byteCountToDisplaySize(resultDiskBytes), result.getKey());
                }
                disposeCachedResultLater(result);
                usedDiskBytes -= resultDiskBytes;
                overageDiskBytes = (usedDiskBytes - maxDiskBytes);
            }
        }

        // Runs last, so entries trashed in this pass get their first non-forced disposal attempt
        // right away.
        emptyCachedResultTrash();
    }

    /**
     * Iterates over a copy. An entry is removed from the queue only after its disposal succeeds,
     * so refused entries wait for the next run.
     */
    private void emptyCachedResultTrash() {
        List<CachedResultImpl> trash = new LinkedList<>(cachedResultTrash);
        for (CachedResultImpl result : trash) {
            if (disposeCachedResultQuietly(result, false)) {
                cachedResultTrash.remove(result);
            }
        }
    }

    /**
     * Forced disposal ignores pins and the minimum keep-alive. Map entries are disposed first,
     * then the trash is drained with poll until empty. A holder of a pinned entry afterwards sees
     * pin() fail and unpin() do nothing.
     */
    public void disposeAllCachedResultsQuietlyWithForce() {
        LOGGER.info("Disposing all cached results quietly");
        List<CachedResultImpl> results = new LinkedList<>(key2CachedResult.values());
        results.forEach(r -> disposeCachedResultQuietly(r, true));
        while (true) {
            CachedResultImpl trashResult = cachedResultTrash.poll();
            if (null == trashResult) {
                break;
            } else {
                disposeCachedResultQuietly(trashResult, true);
            }
        }
    }

    /**
     * The two-argument remove takes the mapping out only if it still points to this instance, so a
     * newer entry under the same key survives. Returns false when disposal is refused or throws.
     */
    boolean disposeCachedResultQuietly(CachedResultImpl result, boolean force) {
        try {
            key2CachedResult.remove(result.getKey(), result);
            return result.dispose(force);
        } catch (Exception ex) {
            LOGGER.error("Unexpected error while disposing cached result", ex);
            return false;
        }
    }

    /**
     * Removal from the map and invalidation happen at once. Actual disposal waits for
     * emptyCachedResultTrash, because the entry may still be pinned.
     */
    void disposeCachedResultLater(CachedResultImpl result) {
        key2CachedResult.remove(result.getKey(), result); // remove from cache
        result.invalidate(); // invalidate
        cachedResultTrash.add(result); // add to trash for later
    }

    /**
     * Needs a public no-argument constructor. A class that is not an ICryptoProvider fails the
     * cast with ClassCastException.
     */
    private ICryptoProvider loadCryptoProvider(String providerClassName) throws Exception {
        final Class<?> providerClazz = Class.forName(providerClassName);
        return (ICryptoProvider)providerClazz.getConstructor().newInstance();
    }

    /**
     * Wraps the dataset from an uncached query. It has no pin count, validity or disposal; the
     * request's result is simply dropped after use.
     */
    static class DirectResultImpl implements Result {
        private final Query query;
        private final Schema schema;
        private final Dataset<org.apache.spark.sql.Row> dataset;
        private final Instant createdTime;

        DirectResultImpl(Query query, Schema schema, Dataset<org.apache.spark.sql.Row> dataset) {
            Objects.requireNonNull(query);
            Objects.requireNonNull(schema);
            Objects.requireNonNull(dataset);

            this.query = query;
            this.schema = schema;
            this.dataset = dataset;
            this.createdTime = Instant.now();
        }

        @Override
        public Query getQuery() {
            return query;
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        @Override
        public int getColumnCount() {
            return schema.getFieldsSize();
        }

        @Override
        public Instant getCreatedTime() {
            return createdTime;
        }

        @Override
        public void consume(ReaderConsumer consumer, RequestContext requestContext) throws IOException {
            final SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
            final Optional<CollatorKey> collatorKey = query.getCollatorKey();
            final Optional<CollatorScope> collatorScope = query.getCollatorScope();
            CollationUtils.runWithCollation(XRunnable.make(() -> {
                try (final RowReader reader = openReader(requestContext)) {
                    consumer.accept(reader);
                }
            }, IOException.class), collatorKey, collatorScope, sparkContext).run();
        }

        @Override
        public RowReader openReader(RequestContext requestContext) {
            // Each call creates a new reader over the same dataset, passing DISK_ONLY as the
            // reader's storage level.
            return new SparkDatasetRowReader(schema, dataset, StorageLevel.DISK_ONLY());
        }

        @Override
        public void write(SinkWriter sinkWriter) {
            sinkWriter.write(dataset);
        }
    }

    /**
     * An inner class, so it can read the keep-alive limits and the message bus. It starts valid
     * with a pin count of 0. doExecute pins it, invalidate clears validity for good, and dispose
     * moves the pin count to DISPOSED_PIN_COUNT by compare-and-set.
     */
    class CachedResultImpl implements CachedResult {
        private final Query query;
        private final CacheKey key;
        private final ResultCacheStrategy strategy;
        private final XLazy<CachedResultData, RuntimeException> lazyResultData;
        private final Instant createdTime;
        /**
         * Starts at 1, which counts the access that created the entry.
         */
        private final AtomicLong accessCount = new AtomicLong(1L);
        private final AtomicInteger pinCount = new AtomicInteger();
        private Schema schema;
        /**
         * -1 means not yet computed. These memo fields are filled only once the data is
         * materialized.
         */
        private int columnCount = -1;
        private long rowCount = -1L;
        private long diskSizeBytes = -1L;
        /**
         * Written by recordAccess during lookups and read by the maintenance task.
         */
        private volatile Instant accessedTime;
        private volatile boolean valid = true;

        CachedResultImpl(Query query, CacheKey key, ResultCacheStrategy strategy, XLazy<CachedResultData, RuntimeException> lazyResultData) {
            Objects.requireNonNull(query);
            Objects.requireNonNull(key);
            Objects.requireNonNull(strategy);
            Objects.requireNonNull(lazyResultData);

            this.query = query;
            this.key = key;
            this.strategy = strategy;
            this.lazyResultData = lazyResultData;
            this.createdTime = Instant.now();
            this.accessedTime = createdTime;
        }

        @Override
        public Query getQuery() {
            return query;
        }

        @Override
        public CacheKey getKey() {
            return key;
        }

        @Override
        public Schema getSchema() {
            // Forces materialization of the result data on first use.
            if (null == schema) {
                schema = getResultData().getSchema();
            }
            return schema;
        }

        @Override
        public ResultCacheStrategy getStrategy() {
            return strategy;
        }

        @Override
        public void consume(ReaderConsumer consumer, RequestContext requestContext) throws IOException {
            final SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
            final Optional<CollatorKey> collatorKey = query.getCollatorKey();
            final Optional<CollatorScope> collatorScope = query.getCollatorScope();
            CollationUtils.runWithCollation(XRunnable.make(() -> {
                try (final RowReader reader = openReader(requestContext)) {
                    consumer.accept(reader);
                }
            }, IOException.class), collatorKey, collatorScope, sparkContext).run();
        }

        @Override
        public RowReader openReader(RequestContext requestContext) throws IOException {
            // If opening throws, reader stays null and the entry is invalidated so later lookups
            // replace it. The exception still propagates.
            if (isDisposed()) {
                throw new IllegalStateException("Result was disposed");
            }
            RowReader reader = null;
            try {
                reader = getResultData().openReader();
            } finally {
                if (null == reader) {
                    invalidate();
                }
            }
            return reader;
        }

        @Override
        public void write(SinkWriter sinkWriter) {
            if (isDisposed()) {
                throw new IllegalStateException("Result was disposed");
            }
            getResultData().write(sinkWriter);
        }

        @Override
        public Optional<DatasetStorageInfo> getPersistedStorageInfo() {
            // Returns empty unless the data is already materialized, so listing cache entries
            // never triggers query execution.
            if (isDisposed() || !isMaterialized()) {
                return Optional.empty();
            }
            return getResultData().getPersistedStorageInfo();
        }

        @Override
        public Optional<SerializedResultInfo> getSerializedResultInfo() {
            if (isDisposed() || !isMaterialized()) {
                return Optional.empty();
            }
            return getResultData().getSerializedResultInfo();
        }

        @Override
        public Instant getCreatedTime() {
            return createdTime;
        }

        @Override
        public Instant getAccessedTime() {
            return accessedTime;
        }

        @Override
        public long getAccessCount() {
            return accessCount.get();
        }

        @Override
        public int getColumnCount() {
            // Memoized only when materialized and not disposed. Otherwise it returns 0 without
            // storing it, so a call after materialization computes the real value.
            int count = columnCount;
            if (-1 == count) {
                if (!isDisposed() && isMaterialized()) {
                    count = getSchema().getFieldsSize();
                    columnCount = count;
                } else {
                    count = 0;
                }
            }
            return count;
        }

        @Override
        public long getRowCount() {
            long count = rowCount;
            if (-1 == count) {
                if (!isDisposed() && isMaterialized()) {
                    // PERSIST reads the cached row count from the storage info and SERIALIZE reads
                    // the serialized row count. A missing info object falls back to an empty one.
                    switch (strategy) {
                        case PERSIST:
                            count = getPersistedStorageInfo().orElse(new DatasetStorageInfo()).getNumCachedRows();
                            break;
                        case SERIALIZE:
                            count = getSerializedResultInfo().orElse(new SerializedResultInfo()).getNumRows();
                            break;
                        default:
                            count = 0;
                    }
                    rowCount = count;
                } else {
                    count = 0;
                }
            }
            return count;
        }

        @Override
        public long getDiskSizeBytes() {
            long size = diskSizeBytes;
            if (-1 == size) {
                // Same memoization as getRowCount. This is the size maintainCachedResults sums
                // against the disk limit.
                if (!isDisposed() && isMaterialized()) {
                    switch (strategy) {
                        case PERSIST:
                            size = getPersistedStorageInfo().orElse(new DatasetStorageInfo()).getDiskSize();
                            break;
                        case SERIALIZE:
                            size = getSerializedResultInfo().orElse(new SerializedResultInfo()).getNumBytes();
                            break;
                        default:
                            size = 0L;
                    }
                    diskSizeBytes = size;
                } else {
                    size = 0L;
                }
            }
            return size;
        }

        private boolean hasResultDataError() {
            return this.lazyResultData.hasError();
        }

        @Override
        public boolean isMaterialized() {
            return this.lazyResultData.isSet();
        }

        /**
         * The call may wait for another thread that is computing the data. An interrupt becomes a
         * FlintRuntimeException. A runtime failure invalidates the entry before being rethrown, so
         * the next lookup counts it as a miss.
         */
        private CachedResultData getResultData() {
            try {
                return lazyResultData.get();
            } catch (InterruptedException ex) {
                LOGGER.warn("Interrupted while waiting for cached result data (query={})", query, ex);
                throw new FlintRuntimeException("Interrupted while waiting for cached result data", ex);
            } catch (RuntimeException ex) {
                invalidate();
                LOGGER.error("Failed to get cached result data (query={})", query, ex);
                throw ex;
            }
        }

        /**
         * Called only on a cache hit, inside key2CachedResult.compute.
         */
        private void recordAccess() {
            this.accessCount.incrementAndGet();
            this.accessedTime = Instant.now();
            LOGGER.trace("Accessed cached result with key:\n{}", getKey());
        }

        /**
         * Compare-and-set loop that increments unless the count is the disposed sentinel. dispose
         * swaps the sentinel in by compare-and-set too, so at most one of a pin and a dispose
         * racing on the same count wins.
         */
        @Override
        public boolean pin() {
            int count;
            do {
                count = pinCount.get();
                if (DISPOSED_PIN_COUNT == count) {
                    return false; // if disposed, return false to indicate that we cannot pin this result
                }
            } while (!pinCount.compareAndSet(count, count + 1));
            LOGGER.trace("Result pinned (count={}) with key:\n{}", pinCount, getKey());
            return true;
        }

        @Override
        public void unpin() {
            int count;
            do {
                count = pinCount.get();
                if (DISPOSED_PIN_COUNT == count) {
                    return;
                } else if (count > 0) {
                    if (pinCount.compareAndSet(count, count - 1)) {
                        LOGGER.trace("Result unpinned (count={}) with key:\n{}", pinCount, getKey());
                        return;
                    }
                } else {
                    throw new IllegalStateException("Result pin count cannot be decremented < 0");
                }
            } while (true);
        }

        @Override
        public boolean isPinned() {
            return getPinCount() > 0;
        }

        @Override
        public int getPinCount() {
            return this.pinCount.get();
        }

        @Override
        public boolean isValid() {
            if (!valid) {
                return false;
            }
            if (isDisposed() || hasResultDataError() || (isMaterialized() && !getResultData().isValid())) {
                valid = false;
                return false;
            }
            return true;
        }

        @Override
        public void invalidate() {
            this.valid = false;
        }

        @Override
        public boolean isTimedOut() {
            if (isDisposed()) {
                return false;
            }
            return Instant.now().isAfter(
                getAccessedTime().plusSeconds(cacheMaxKeepAliveSeconds)
            );
        }

        @Override
        public boolean isDisposed() {
            return DISPOSED_PIN_COUNT == pinCount.get();
        }

        /**
         * Returns true if the entry is disposed now or already was. Without force it returns false
         * while pinned or within the minimum keep-alive. The loop re-reads the count if a pin or
         * unpin slipped in. After winning, it marks the entry invalid and disposes the data and
         * posts ResultUncached only when the data did not fail.
         */
        boolean dispose(boolean force) {
            int count;
            do {
                count = pinCount.get();
                if (DISPOSED_PIN_COUNT == count) {
                    // already disposed elsewhere
                    return true;
                }
                // is result pinned?
                if (count > 0) {
                    if (!force) {
                        // can't dispose pinned entry unless forced
                        return false;
                    }
                }
                // is minimum keep-alive time over?
                if (cacheMinKeepAliveSeconds > 0 &&
                    Instant.now().isBefore(getAccessedTime().plusSeconds(cacheMinKeepAliveSeconds))) {
                    if (!force) {
                        // should not dispose (unless forced) if still within minimum keep-alive time
                        return false;
                    }
                }
            } while (!pinCount.compareAndSet(count, DISPOSED_PIN_COUNT));
            this.valid = false;
            if (!hasResultDataError()) {
                getResultData().dispose();
                env.getMessageBus().post(new QueryEvents.ResultUncached(QueryManager.this, this));
            }
            return true;
        }

        @Override
        public String toString() {
            // Reflection output includes every field, pin count and memo values among them.
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
}
