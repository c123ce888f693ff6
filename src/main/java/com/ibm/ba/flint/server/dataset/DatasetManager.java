/*
 * Keeps a registry of named Spark datasets and exposes each one as a temporary view under its
 * unquoted name. It creates, replaces, touches, refreshes and removes them on behalf of client
 * requests, and it caches each one in the foreground or in a background task according to its
 * cache options. A concurrent map holds the entries, and every entry carries its own read/write
 * lock. Callers look an entry up without locking and then re-check its disposed flag once they
 * hold its lock. Calling start() schedules periodic maintenance and subscribes to query-start
 * events. That maintenance disposes idle datasets, drops idle caches and evicts
 * least-recently-touched datasets beyond a configured limit. Calling stop() unsubscribes, cancels
 * the maintenance and disposes every entry.
 */
package com.ibm.ba.flint.server.dataset;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.SystemClient;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.bus.MessageListenerTracker;
import com.ibm.ba.flint.server.query.QueryEvents;
import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.server.request.RequestTypes;
import com.ibm.ba.flint.server.util.spark.DatasetHelper;
import com.ibm.ba.flint.server.util.spark.SchedulerPool;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.spark.CustomSizeBytesAware;
import com.ibm.ba.flint.spark.CustomStatisticsAware;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.dataset.AnalyzeOptions;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.CacheStrategy;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AutoInterruptibleLock;
import com.ibm.ba.flint.util.AutoLock;
import com.ibm.ba.flint.util.AutoTryLock;
import com.ibm.ba.flint.util.SafeRunnable;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalog.Catalog;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.catalyst.plans.logical.Statistics;
import org.apache.spark.storage.RDDInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Some;
import scala.math.BigInt;

/**
 * Map lookups are lock-free, but every state change to an entry happens under that entry's write
 * lock, and readers take its read lock. Because an entry can be disposed between lookup and lock
 * acquisition, each locked section re-checks isDisposed() before acting.
 */
public class DatasetManager {
    /**
     * Used as both the initial delay and the fixed delay between maintenance runs started by
     * start().
     */
    private static final int MAINTENANCE_INTERVAL_SEC = 30;
    /**
     * Maintenance only tries a dataset's lock for this many seconds, so a long client operation
     * makes it skip that dataset until the next run instead of stalling the whole pass.
     */
    private static final int MAINTENANCE_LOCK_TIMEOUT_SEC = 5;

    /**
     * A backtick delimits a Spark SQL identifier, and a doubled backtick is the escaped form of a
     * literal backtick inside a quoted identifier.
     */
    private static final String BACKTICK = "`";
    private static final String DOUBLE_BACKTICK = "``";

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetManager.class);

    /**
     * Keys are dataset names with surrounding backticks already stripped, so quoted and unquoted
     * lookups reach the same entry.
     */
    private final ConcurrentMap<String, ManagedDatasetImpl> name2Dataset = new ConcurrentHashMap<>();
    /**
     * Entry counter kept apart from the map so LRU eviction can read a size cheaply; it is
     * incremented only after a successful putIfAbsent in createDataset and decremented only when
     * the two-argument remove in disposeDataset actually removes the instance.
     */
    private final AtomicLong name2DatasetSize = new AtomicLong();
    /**
     * Upper bound on the entry count used by LRU eviction; zero or a negative value turns LRU
     * eviction off.
     */
    private final int maxName2DatasetsSize;

    private final FlintEnv env;
    private final MessageListenerTracker busListeners = new MessageListenerTracker();
    /**
     * Function applied to the original dataset to build the plan that background caching persists;
     * not final so package code can swap it before datasets are cached.
     */
    private DatasetPlanModifier planModifier;
    /**
     * Handle to the scheduled maintenance task, written by start() and cancelled by stop(); both
     * are synchronized on the manager.
     */
    private ScheduledFuture<?> maintenanceFuture;

    public DatasetManager(FlintEnv env) {
        this.env = env;

        long name2DatasetsSizeConfigValue = env.getFlintConf().getLongWithDefault(FlintConf.PROP_DATASETS_CACHE_LIMIT, FlintConf.DEFAULT_DATASETS_CACHE_LIMIT);
        // A configured limit of Integer.MAX_VALUE or more cannot fit an int, so it becomes -1 and
        // disables LRU eviction; for example, a configured 500 stays 500.
        this.maxName2DatasetsSize = name2DatasetsSizeConfigValue >= Integer.MAX_VALUE ? -1 : (int)name2DatasetsSizeConfigValue;
        // Background caching by default persists the plan produced by
        // DatasetHelper.distinguishPlan instead of the original plan.
        this.planModifier = DatasetHelper::distinguishPlan;
    }

    /**
     * Normalizes the name inside the spec in place, so the spec stored with the dataset and
     * compared later carries the unquoted name.
     */
    private static void stripIdentifierQuotesFromDatasetName(DatasetSpec spec) {
        spec.setName(stripIdentifierQuotesFromDatasetName(spec.getName()));
    }

    /**
     * Strips only when the name both starts and ends with a backtick, and then removes every
     * leading and trailing backtick, so "`sales`" becomes "sales" and "``sales``" also becomes
     * "sales", while "sales`" is left unchanged.
     */
    private static String stripIdentifierQuotesFromDatasetName(String datasetName) {
        Objects.requireNonNull(datasetName);

        if (datasetName.startsWith(BACKTICK) && datasetName.endsWith(BACKTICK)) {
            datasetName = StringUtils.stripStart(datasetName, BACKTICK);
            datasetName = StringUtils.stripEnd(datasetName, BACKTICK);
        }

        return datasetName;
    }

    /**
     * Builds a Spark SQL quoted identifier by doubling embedded backticks and wrapping the result,
     * so a`b becomes `a``b`; this lets names containing dots or spaces be registered as a single
     * view name.
     */
    private static String quoteIdentifier(String name) {
        Objects.requireNonNull(name);

        final String quoted = name.replace(BACKTICK, DOUBLE_BACKTICK);
        return BACKTICK + quoted + BACKTICK;
    }

    /**
     * Package-private hook that replaces the plan modifier; it only affects background cache
     * builds that start after the call.
     */
    void setPlanModifier(DatasetPlanModifier planModifier) {
        this.planModifier = planModifier;
    }

    public void start() {
        start(MAINTENANCE_INTERVAL_SEC);
    }

    /**
     * Maintenance runs on the environment's scheduler wrapped so that an unexpected throwable is
     * logged rather than silently ending the repeating schedule. This must run before stop(),
     * which cancels the future stored here.
     */
    synchronized void start(long maintenanceIntervalSec) {
        maintenanceFuture = env.getScheduler().scheduleWithFixedDelay(
                SafeRunnable.wrapWithHandler(this::maintainDatasets, t -> {
                    LOGGER.error("An unexpected error occured during dataset maintenance", t);
                }),
                maintenanceIntervalSec, maintenanceIntervalSec, TimeUnit.SECONDS);

        // The listener is registered through the tracker so stop() can remove exactly the
        // listeners added here.
        env.getMessageBus().addListener(busListeners.track(
                MessageFilters.filterByType(this::onQueryStarted, QueryEvents.ExecutionStarted.class)
        ));
    }

    /**
     * Listeners are removed first so that no query events reach entries while they are being
     * disposed. The maintenance task is then cancelled with interruption, and finally every
     * remaining dataset is disposed.
     */
    public synchronized void stop() {
        busListeners.removeAll(env.getMessageBus());

        maintenanceFuture.cancel(true);
        disposeAllDatasetsQuietly();
    }

    /**
     * Every table the starting query references is looked up by its unquoted name, and each one
     * that maps to a live managed dataset gets its query count incremented; tables not managed
     * here are ignored.
     */
    private void onQueryStarted(QueryEvents.ExecutionStarted event) {
        event.getQuery().getReferencedTables().forEach(tid -> {
            final ManagedDataset dataset = getDataset(tid.unquotedString());
            if (null != dataset) {
                ((ManagedDatasetImpl)dataset).incrementQueryCount();
            }
        });
    }

    /**
     * Returns null both for unknown names and for entries that are disposed but not yet removed
     * from the map, so callers never receive a disposed dataset.
     */
    public ManagedDataset getDataset(String name) {
        final ManagedDatasetImpl managedDataset = name2Dataset.get(stripIdentifierQuotesFromDatasetName(name));
        if (null != managedDataset && !managedDataset.isDisposed()) {
            return managedDataset;
        }

        return null;
    }

    /**
     * Returns a fresh list built from a weakly consistent view of the map, so it can miss entries
     * added or disposed concurrently.
     */
    public List<ManagedDataset> getAllDatasets() {
        final ArrayList<ManagedDataset> allDatasets = new ArrayList<>();
        for (final ManagedDatasetImpl managedDataset : name2Dataset.values()) {
            if (null != managedDataset && !managedDataset.isDisposed()) {
                allDatasets.add(managedDataset);
            }
        }

        return allDatasets;
    }

    /**
     * Returns true only when this call disposed the dataset. It returns false if the name is
     * unknown, if the entry is already disposed, or if another thread disposed it between lookup
     * and lock acquisition.
     */
    public boolean removeDataset(String name, RequestContext requestContext) throws CancellationException, GeneralException {
        final Client client = requestContext.client();
        final RequestStatus requestStatus = requestContext.requestStatus();

        final ManagedDatasetImpl managedDataset = name2Dataset.get(stripIdentifierQuotesFromDatasetName(name));
        if (null != managedDataset && !managedDataset.isDisposed()) {
            // The write lock waits for readers such as touch or prepare to finish and can be
            // interrupted; interruption is reported to the client as a GeneralException.
            try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.writeLock())) {
                requestStatus.checkCancellation();
                // disposeDataset re-checks the disposed flag under this lock and returns false if
                // another thread won the race.
                if (!disposeDataset(managedDataset, requestContext)) {
                    return false;
                }

                LOGGER.info("Client [id:{}, address:{}] has removed dataset [name:{}, requestId:{}]",
                        client.getClientId(),
                        client.getRemoteAddressString(),
                        managedDataset.getName(),
                        requestContext.requestId());
                return true;
            } catch (InterruptedException ex) {
                LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for removing dataset [name:{}, requestId:{}]",
                        client.getClientId(),
                        client.getRemoteAddressString(),
                        managedDataset.getName(),
                        requestContext.requestId());
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }

        return false;
    }

    /**
     * Creates, reuses, replaces or re-caches the dataset named in spec, and returns the live
     * instance. An entry with an equal spec and equal cache options is reused and touched, and one
     * with an equal spec but different options is uncached and cached again. An entry with a
     * different spec is replaced by a new instance, and a missing or disposed entry is created.
     * Cancellation is checked on every loop iteration.
     */
    public ManagedDataset prepareDataset(
            DatasetSpec spec,
            CacheOptions cacheOpts,
            RequestContext requestContext) throws CancellationException, GeneralException {
        final Client client = requestContext.client();
        final RequestStatus requestStatus = requestContext.requestStatus();

        // remove identifier quotes from dataset name (client shouldn't include quotes)
        stripIdentifierQuotesFromDatasetName(spec);

        ManagedDatasetImpl managedDataset;
        boolean needsTouch;

        // Loops until one of the branches settles on a dataset. Each lost race (a concurrent
        // create, a disposal seen under the lock, or a failed replace) starts the lookup over.
        while (true) {
            requestStatus.checkCancellation();
            needsTouch = false;

            managedDataset = name2Dataset.get(spec.getName());
            // A disposed entry still in the map is treated as missing; createDataset's putIfAbsent
            // then fails against it, and the loop retries until its disposer removes it.
            if (null == managedDataset || managedDataset.isDisposed()) {
                // doesn't exist: create it
                managedDataset = createDataset(spec, cacheOpts, requestContext);

                // A null result means another thread published the same name first, so the loop
                // looks the entry up again.
                if (null != managedDataset) {
                    LOGGER.info("Client [id:{}, address:{}] has created dataset [spec:{}, cacheOpts:{}, requestId:{}]",
                            client.getClientId(),
                            client.getRemoteAddressString(),
                            spec,
                            cacheOpts,
                            requestContext.requestId());
                    break;
                }
            } else {
                // A read lock is enough for the common case where nothing changes, and it lets
                // concurrent prepares of an identical dataset proceed in parallel.
                try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.readLock())) {
                    // The entry may have been disposed between the map lookup and lock
                    // acquisition, so the loop starts over instead of using it.
                    if (managedDataset.isDisposed()) {
                        continue;
                    }

                    final boolean specMatch = managedDataset.getDatasetSpec().equals(spec);
                    final boolean cacheOptsMatch = managedDataset.getCacheOptions().equals(cacheOpts);

                    if (specMatch && cacheOptsMatch) {
                        // already exists and spec matches -- touch is sufficient
                        needsTouch = true;
                        LOGGER.info("Dataset [name:{}] exists with matching spec; it will be touched", managedDataset.getName());
                        break;
                    }
                } catch (InterruptedException ex) {
                    LOGGER.warn("Client [id:{}, address:{}] was interrupted during read-lock acquisition for preparing dataset [name:{}, requestId:{}]",
                            client.getClientId(),
                            client.getRemoteAddressString(),
                            managedDataset.getName(),
                            requestContext.requestId());
                    throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
                }

                // exists, but spec mismatch: replace it
                try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.writeLock())) {
                    // A read lock cannot be upgraded to a write lock, so the read lock is released
                    // first and the state is re-checked here: another thread may have disposed,
                    // replaced or re-cached the entry in between.
                    if (managedDataset.isDisposed()) {
                        continue;
                    }

                    // Both comparisons are recomputed because another writer may have changed the
                    // cache options while no lock was held.
                    final boolean specMatch = managedDataset.getDatasetSpec().equals(spec);
                    final boolean cacheOptsMatch = managedDataset.getCacheOptions().equals(cacheOpts);

                    if (!specMatch) {
                        LOGGER.info("Dataset [name:{}] exists with a different spec; it will be replaced", managedDataset.getName());
                        // The caller still holds the old entry's write lock while replaceDataset
                        // swaps in the new instance. A null result means the map no longer held
                        // the old entry, and the loop retries.
                        managedDataset = replaceDataset(managedDataset, spec, cacheOpts, requestContext);

                        if (null != managedDataset) {
                            LOGGER.info("Client [id:{}, address:{}] has replaced dataset [spec:{}, cacheOpts:{}, requestId:{}]",
                                    client.getClientId(),
                                    client.getRemoteAddressString(),
                                    spec,
                                    cacheOpts,
                                    requestContext.requestId());
                            break;
                        }
                    } else {
                        // The order matters: the old cache and any background build are removed
                        // before the options change, so the new options drive the fresh cache.
                        // Touching afterwards resets the idle timers.
                        if (!cacheOptsMatch) {
                            LOGGER.info("Dataset [name:{}] exists with same spec, but different cache options; it will be refreshed", managedDataset.getName());
                            ensureUncached(managedDataset, requestContext);
                            managedDataset.setCacheOptions(cacheOpts);
                            ensureCached(managedDataset, requestContext);
                            managedDataset.touch();

                            LOGGER.info("Client [id:{}, address:{}] has updated cache options for dataset [name:{}, cacheOpts:{}, requestId:{}]",
                                    client.getClientId(),
                                    client.getRemoteAddressString(),
                                    spec.getName(),
                                    cacheOpts,
                                    requestContext.requestId());
                        } else {
                            // Another writer already applied these options, so only a touch is
                            // needed.
                            needsTouch = true;
                        }
                        break;
                    }
                } catch (InterruptedException ex) {
                    LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for preparing dataset [name:{}, requestId:{}]",
                            client.getClientId(),
                            client.getRemoteAddressString(),
                            managedDataset.getName(),
                            requestContext.requestId());
                    throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
                }
            }
        }

        // The touch happens after every lock taken above has been released, because touchDataset
        // takes the entry's locks itself and may also start caching.
        if (needsTouch) {
            touchDataset(spec.getName(), requestContext);
        }

        return managedDataset;
    }

    /**
     * Returns true when a live dataset was touched, and false when the name is unknown or the
     * entry was disposed before the lock was acquired. A touch refreshes the idle timers, counts
     * the touch and, if the entry needs caching, starts caching it.
     */
    public boolean touchDataset(String name, RequestContext requestContext) throws CancellationException, GeneralException {
        final Client client = requestContext.client();
        final RequestStatus requestStatus = requestContext.requestStatus();
        boolean needsCaching;

        final ManagedDatasetImpl managedDataset = name2Dataset.get(stripIdentifierQuotesFromDatasetName(name));
        if (null != managedDataset && !managedDataset.isDisposed()) {
            // Mark the dataset as touched and take note of whether it needs caching.
            try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.readLock())) {
                requestStatus.checkCancellation();
                if (managedDataset.isDisposed()) {
                    return false;
                }

                managedDataset.touch();
                // Reading this under the read lock gives a cheap check, so the write lock is taken
                // only when a cache actually has to be built.
                needsCaching = managedDataset.isCachingRequired();
            } catch (InterruptedException ex) {
                LOGGER.warn("Client [id:{}, address:{}] was interrupted during read-lock acquisition for touching dataset [name:{}, requestId:{}]",
                        client.getClientId(),
                        client.getRemoteAddressString(),
                        managedDataset.getName(),
                        requestContext.requestId());
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }

            if (needsCaching) {
                // Caching mutates the entry, so it runs under the write lock. The entry is touched
                // again afterwards so that a long foreground cache does not count as idle time.
                try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.writeLock())) {
                    requestStatus.checkCancellation();
                    if (managedDataset.isDisposed()) {
                        return false;
                    }

                    // It's possible that the datset has been cached (or caching scheduled) since the last call
                    // to isCachingRequired() has concluded.  We'll call ensureCached() again, which has that (improbable) scenario
                    // built into its logic.
                    ensureCached(managedDataset, requestContext);
                    managedDataset.touch();
                } catch (InterruptedException ex) {
                    LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for touching a dataset [name:{}, requestId:{}]",
                            client.getClientId(),
                            client.getRemoteAddressString(),
                            managedDataset.getName(),
                            requestContext.requestId());
                    throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
                }
            }

            // The Touched event is posted after all locks are released, whether or not caching
            // happened.
            env.getMessageBus().post(new DatasetEvents.Touched(
                    this, requestContext.requestStatus(), managedDataset
            ));

            return true;
        }

        return false;
    }

    /**
     * Drops the cache, refreshes the temp view through the catalog and caches again, all under one
     * write lock, then stamps the refresh time. It returns false for an unknown or disposed name.
     */
    public boolean refreshDataset(String name, RequestContext requestContext) throws CancellationException, GeneralException {
        final Client client = requestContext.client();
        final RequestStatus requestStatus = requestContext.requestStatus();

        final ManagedDatasetImpl managedDataset = name2Dataset.get(stripIdentifierQuotesFromDatasetName(name));
        if (null != managedDataset && !managedDataset.isDisposed()) {
            try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.writeLock())) {
                requestStatus.checkCancellation();
                if (managedDataset.isDisposed()) {
                    return false;
                }

                // The cache is removed before refreshing so the refreshed view points at the
                // original plan rather than at stale cached data; cancellation is checked between
                // each expensive step.
                ensureUncached(managedDataset, requestContext);
                requestStatus.checkCancellation();

                refreshTempView(managedDataset, requestContext);
                requestStatus.checkCancellation();

                // refresh and re-cache
                ensureCached(managedDataset, requestContext);
                managedDataset.touch();

                // update refreshed time
                managedDataset.stampRefreshedTime();

                env.getMessageBus().post(new DatasetEvents.Refreshed(
                        this, requestContext.requestStatus(), managedDataset
                ));

                return true;
            } catch (InterruptedException ex) {
                LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for refreshing a dataset [name:{}, requestId:{}]",
                        client.getClientId(),
                        client.getRemoteAddressString(),
                        managedDataset.getName(),
                        requestContext.requestId());
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }

        return false;
    }

    /**
     * Either disposes the dataset outright when evictLRUDataset is true, or applies the idle
     * rules: a dataset past its own idle time is disposed, and a dataset past only its cache idle
     * time keeps its view but loses its cache.
     */
    private void evictManagedDataset(
            RequestContext requestContext,
            ManagedDatasetImpl managedDataset,
            boolean evictLRUDataset) {
        // A try-lock with a timeout: if a client holds the lock for more than five seconds, the
        // dataset is skipped and reconsidered on the next maintenance run.
        try (AutoTryLock autoLock = new AutoTryLock(
                managedDataset.writeLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {

            if (autoLock.wasAcquired() && !managedDataset.isDisposed()) {
                if (evictLRUDataset) {
                    LOGGER.warn(
                            "Dataset [name:{}] evicted as LRU due to inactivity",
                            managedDataset.getName()
                    );
                    disposeDatasetQuietly(managedDataset, requestContext);
                    return;
                }

                // The timeout is re-evaluated under the write lock because a touch may have
                // happened since the caller's unlocked or read-locked check.
                if (managedDataset.isDatasetTimedOut()) {
                    LOGGER.warn(
                            "Dataset [name:{}] has expired due to inactivity ({} seconds since last touch)",
                            managedDataset.getName(),
                            Duration.between(managedDataset.getTouchedTime(), Instant.now()).getSeconds()
                    );
                    disposeDatasetQuietly(managedDataset, requestContext);
                } else if (managedDataset.isCacheTimedOut()) {
                    LOGGER.warn(
                            "The cache for dataset [name:{}] has expired due to inactivity ({} seconds since last touch)",
                            managedDataset.getName(),
                            Duration.between(managedDataset.getTouchedTime(), Instant.now()).getSeconds()
                    );
                    // Only the cache is dropped here; the dataset and its temp view stay
                    // registered.
                    ensureUncached(managedDataset, requestContext);
                }
            }
        } catch (Exception ex) {
            // All exceptions are logged and swallowed so that one failing dataset does not stop
            // maintenance of the others.
            LOGGER.error("Unexpected error while handling dataset timeout", ex);
        }
    }

    /**
     * Iterates over a snapshot of the entries. For each live one it checks both idle rules under a
     * read lock and, only if one fired, hands the entry to evictManagedDataset, which takes the
     * write lock.
     */
    private void evictIdleDatasets() {
        // Copying the values lets entries be disposed and removed from the map while the loop
        // runs.
        final List<ManagedDatasetImpl> datasets = new LinkedList<>(name2Dataset.values());
        final Client client = SystemClient.INSTANCE;
        // Maintenance runs under the system client with a synthetic request id of "0", so any
        // resulting events and log lines are attributed to the server itself.
        final RequestStatus requestStatus = new RequestStatus(client, RequestTypes.DATASET_MAINTAIN, "0", "Flint > Maintain Datasets (remove idle)");
        final RequestContext requestContext = new RequestContext(env, client, requestStatus, Collections.emptyMap());

        for (final ManagedDatasetImpl managedDataset : datasets) {
            if (managedDataset.isDisposed()) {
                continue;
            }

            boolean hasTimeouts = false;
            try (AutoTryLock autoLock = new AutoTryLock(
                    managedDataset.readLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {

                // If the read lock could not be taken in time, hasTimeouts stays false and the
                // dataset is left for the next run.
                if (autoLock.wasAcquired() && !managedDataset.isDisposed()) {
                    hasTimeouts = managedDataset.isDatasetTimedOut() || managedDataset.isCacheTimedOut();
                }
            } catch (Exception ex) {
                LOGGER.error("Unexpected error while handling dataset timeout", ex);
            }

            if (hasTimeouts) {
                evictManagedDataset(requestContext, managedDataset, false);
            }
        }
    }

    /**
     * Disposes the least recently touched datasets until the counted entries no longer exceed the
     * limit, based on a snapshot taken at the start.
     */
    private void evictLRUDatasets() {
        if (0 >= maxName2DatasetsSize) {
            return;
        }

        // For example, a limit of 10 and a counter of 13 gives 3 candidates; a counter at or below
        // the limit returns immediately.
        long evictCandidatesCount = name2DatasetSize.get() - maxName2DatasetsSize;
        if (0 >= evictCandidatesCount) {
            return;
        }

        final List<ManagedDatasetImpl> datasetsList = new ArrayList<>(name2Dataset.values());
        ManagedDatasetImpl[] datasets = datasetsList.toArray(new ManagedDatasetImpl[0]);
        // The candidate count is clamped to the snapshot length, so indexing past the end of the
        // array cannot happen.
        if (evictCandidatesCount > datasets.length) {
            // the entry counter may exceed the current number of map entries
            evictCandidatesCount = datasets.length;
        }

        // Sort least recently touched (least recently used (LRU)) to most recently touched (MRU) first
        Arrays.sort(datasets, Comparator.comparing(ManagedDatasetImpl::getTouchedTime));

        final Client client = SystemClient.INSTANCE;
        final RequestStatus requestStatus = new RequestStatus(client, RequestTypes.DATASET_MAINTAIN, "0", "Flint > Maintain Datasets (remove LRU)");
        final RequestContext requestContext = new RequestContext(env, client, requestStatus, Collections.emptyMap());

        // Entries already disposed still use up one of the candidate slots, so a run can evict
        // fewer than the computed count; the next run recomputes it from the counter.
        for (int i = 0; i < evictCandidatesCount; i++) {
            final ManagedDatasetImpl managedDataset = datasets[i];
            if (managedDataset.isDisposed()) {
                continue;
            }

            evictManagedDataset(requestContext, managedDataset, true);
        }
    }

    /**
     * Idle eviction runs first, so datasets it disposes lower the counter before the LRU pass
     * computes how many to evict.
     */
    private void maintainDatasets() {
        evictIdleDatasets();

        evictLRUDatasets();
    }

    /**
     * Builds a new entry and publishes it under its name. It then registers the temp view, caches
     * and analyzes the entry while still holding its write lock. The method returns null when
     * another instance already occupies the name, and it disposes the new entry if any setup step
     * throws.
     */
    private ManagedDatasetImpl createDataset(
            DatasetSpec spec,
            CacheOptions cacheOpts,
            RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();
        // The Spark dataset is built from the spec's source before any lock is taken, so this work
        // is wasted if another thread wins the name.
        final Dataset<Row> unmanagedDataset = DatasetFactory.create(spec.getSource(), env.getSparkSession());
        final ManagedDatasetImpl managedDataset = new ManagedDatasetImpl(spec, cacheOpts, unmanagedDataset);

        // The lock on this unpublished instance is taken first, so any thread that finds the entry
        // right after putIfAbsent blocks until setup finishes.
        try (AutoInterruptibleLock autoLock = new AutoInterruptibleLock(managedDataset.writeLock())) {
            // the new dataset is locked before it is published, so that no other thread
            // can use it before its temp view and cache have been set up
            final ManagedDatasetImpl conflict = name2Dataset.putIfAbsent(spec.getName(), managedDataset);

            // On conflict the new instance is dropped without being counted, cached or registered
            // as a view.
            if (null != conflict) {
                return null;
            }

            // increment the entry count
            name2DatasetSize.incrementAndGet();

            // The flag records whether all three setup steps completed; the finally block uses it
            // without catching, so the original exception still propagates.
            boolean success = false;
            try {
                createOrReplaceTempView(managedDataset, requestContext);
                ensureCached(managedDataset, requestContext);
                analyzeDataset(managedDataset, requestContext);

                success = true;
            } finally {
                if (!success) {
                    // Disposal removes the published entry and decrements the counter; it runs
                    // while the write lock is still held.
                    disposeDatasetQuietly(managedDataset, requestContext);
                }
            }

            // The Created event is posted only after successful setup, and while the write lock is
            // still held.
            env.getMessageBus().post(new DatasetEvents.Created(
                    this, requestContext.requestStatus(), managedDataset
            ));

            return managedDataset;
        } catch (InterruptedException ex) {
            LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for dataset [name:{}, requestId:{}]",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId());
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Swaps the old entry for a new instance built from spec and cacheOpts. The caller must hold
     * the old entry's write lock. The method returns null if the map no longer maps the name to
     * the old entry. The counter is not changed, because one entry replaces another under the same
     * name.
     */
    private ManagedDatasetImpl replaceDataset(
            ManagedDatasetImpl oldManagedDataset,
            DatasetSpec spec,
            CacheOptions cacheOpts,
            RequestContext requestContext) throws GeneralException {
        final Dataset<Row> unmanagedDataset = DatasetFactory.create(spec.getSource(), env.getSparkSession());
        final ManagedDatasetImpl managedDataset = new ManagedDatasetImpl(spec, cacheOpts, unmanagedDataset);

        // This lock is not interruptible; since the new instance is not yet published, no other
        // thread can hold it.
        try (AutoLock autoLock = new AutoLock(managedDataset.writeLock())) {
            // The three-argument replace succeeds only if the name still maps to this exact old
            // instance.
            if (!name2Dataset.replace(spec.getName(), oldManagedDataset, managedDataset)) {
                return null;
            }

            // The old entry is marked disposed before its cache is removed, so its background
            // cache task sees the flag and uncaches instead of re-registering the view.
            oldManagedDataset.setDisposed();

            // The old cache is removed first. The new instance's temp view then overwrites the old
            // view under the same name, so the old view is not dropped separately.
            ensureUncached(oldManagedDataset, requestContext);
            createOrReplaceTempView(managedDataset, requestContext);
            ensureCached(managedDataset, requestContext);

            analyzeDataset(managedDataset, requestContext);

            env.getMessageBus().post(new DatasetEvents.Replaced(
                    this, requestContext.requestStatus(), oldManagedDataset, managedDataset
            ));

            return managedDataset;
        }
    }

    /**
     * Marks the entry disposed, drops its cache and temp view, and posts a Removed event; returns
     * false without side effects if it was already disposed. The caller must hold the entry's
     * write lock.
     */
    private boolean disposeDataset(
            ManagedDatasetImpl managedDataset,
            RequestContext requestContext) throws GeneralException {
        try {
            if (managedDataset.isDisposed()) {
                return false;
            }

            // The flag is set first so that lock-free readers and background cache tasks stop
            // using the entry while cleanup is still in progress.
            managedDataset.setDisposed();

            ensureUncached(managedDataset, requestContext);
            dropTempView(managedDataset, requestContext);

            env.getMessageBus().post(new DatasetEvents.Removed(
                    this, requestContext.requestStatus(), managedDataset
            ));

            return true;
        } finally {
            // This runs even when cleanup throws or the entry was already disposed. The
            // two-argument remove only unmaps this exact instance, so a replacement registered
            // under the same name is left alone, and the counter drops only when a removal
            // actually happened.
            if (name2Dataset.remove(managedDataset.getName(), managedDataset)) {
                name2DatasetSize.decrementAndGet();
            }
        }
    }

    /**
     * Used by maintenance, failed creation and shutdown, where a disposal error must not
     * propagate.
     */
    private void disposeDatasetQuietly(
            ManagedDatasetImpl managedDataset,
            RequestContext requestContext) {
        try {
            disposeDataset(managedDataset, requestContext);
        } catch (Exception ex) {
            LOGGER.error("Unexpected error while disposing dataset", ex);
        }
    }

    /**
     * Disposes every entry in a snapshot of the map under the system client; disposal errors are
     * logged rather than thrown.
     */
    protected void disposeAllDatasetsQuietly() {
        final List<ManagedDatasetImpl> datasets = new LinkedList<>(name2Dataset.values());
        final Client client = SystemClient.INSTANCE;
        final RequestStatus requestStatus = new RequestStatus(client, RequestTypes.DATASET_DISPOSE_ALL, "0", "Flint > Dispose All Datasets");
        final RequestContext requestContext = new RequestContext(env, client, requestStatus, Collections.emptyMap());

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Disposing datasets quietly: {}", datasets.stream()
                    .map(ManagedDataset::getName)
                    .collect(Collectors.toList()));
        }

        for (final ManagedDatasetImpl ds : datasets) {
            // An uninterruptible write lock that waits indefinitely, so shutdown blocks until any
            // client operation on the dataset releases its lock.
            try (AutoLock autoLock = new AutoLock(ds.writeLock())) {
                disposeDatasetQuietly(ds, requestContext);
            }
        }
    }

    /**
     * Does nothing when caching is off, the level is NONE, a cache exists, or a build is running.
     * Otherwise it caches the entry synchronously or schedules a background build, depending on
     * the strategy. The caller should hold the entry's write lock.
     */
    protected void ensureCached(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        if (!managedDataset.isCachingRequired()) {
            return;
        }

        switch (managedDataset.getCacheOptions().getStrategy()) {
            case FOREGROUND:
                cacheInForeground(managedDataset, requestContext);
                break;
            case BACKGROUND:
                cacheInBackground(managedDataset, requestContext);
                break;
            // Any strategy other than FOREGROUND or BACKGROUND reaches this branch; OFF never
            // does, because isCachingRequired rejects it above.
            default:
                throw new IllegalArgumentException(
                        "Unsupported CacheStrategy: "
                                + managedDataset.getCacheOptions().getStrategy()
                );
        }
    }

    /**
     * Persists and materializes the original dataset on the calling thread; any failure is logged
     * and reported to the client as a GeneralException.
     */
    private void cacheInForeground(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        try {
            // The original dataset itself is persisted, and the temp view already points at it, so
            // no view re-registration is needed.
            managedDataset.cacheOriginalPlan();

            LOGGER.info("Cached dataset [name:{}, level:{}, requestId:{}] in {} ms.",
                    managedDataset.getName(),
                    managedDataset.getCacheOptions().getLevel(),
                    requestContext.requestId(),
                    requestContext.elapsedTime().toMillis());
        } catch (Exception ex) {
            LOGGER.error("Failed to cache dataset [name:{}, level:{}, requestId:{}].",
                    managedDataset.getName(),
                    managedDataset.getCacheOptions().getLevel(),
                    requestContext.requestId(),
                    ex);

            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Runs the cache build on the environment's scheduler and returns at once; the future is
     * stored on the entry so ensureUncached can cancel and await it.
     */
    private void cacheInBackground(ManagedDatasetImpl managedDataset, RequestContext requestContext) {
        final Future<Void> cacheBuildOp = env.getScheduler().submit(() -> {
            // The entry may have been disposed before the task started, in which case nothing is
            // cached.
            if (managedDataset.isDisposed()) {
                return null;
            }

            // Spark's job group and scheduler pool are thread-local properties, so they are set on
            // this scheduler thread before caching and cleared in the finally block; otherwise a
            // reused thread would carry them into unrelated work. The job group is set with
            // interrupt-on-cancel enabled.
            final SparkContext sparkContext = env.getSparkSession().sparkContext();
            final CacheOptions cacheOpts = managedDataset.getCacheOptions();

            // attach a spark job group
            sparkContext.setJobGroup(
                    RequestManager.toGroupId(requestContext.requestId()),
                    "Flint > Background Cache > " + requestContext.requestId(),
                    true);

            // attach the desired spark scheduler pool
            SchedulerPool.setLocalPoolFromRequestPriority(sparkContext, cacheOpts.getBackgroundPriority());
            try {
                // The modified plan, not the original, is persisted here, which is why the temp
                // view is redirected to it once caching succeeds.
                final Dataset<Row> cached = managedDataset.cacheModifiedPlan();
                // A disposal during the possibly long count would leave an orphan cache, so it is
                // released before returning.
                if (managedDataset.isDisposed()) {
                    managedDataset.uncache();
                    return null;
                }

                // Waits up to five minutes for the write lock, so the view is switched while no
                // client operation is using the dataset.
                try (AutoTryLock lock = new AutoTryLock(managedDataset.writeLock(), 5, TimeUnit.MINUTES)) {
                    if (managedDataset.isDisposed()) {
                        managedDataset.uncache();
                        return null;
                    }

                    if (lock.wasAcquired()) {
                        // The temp view now resolves to the cached modified plan; ensureUncached
                        // later points it back at the original dataset.
                        cached.createOrReplaceTempView(quoteIdentifier(managedDataset.getName()));
                    } else {
                        LOGGER.warn("Background caching was interrupted during write-lock acquisition for dataset [name:{}, requestId:{}]",
                                managedDataset.getName(),
                                requestContext.requestId());
                        // Without the lock the view cannot be switched safely, so the cache built
                        // so far is released and the entry stays uncached.
                        managedDataset.uncache();
                    }

                    return null;
                }
            } catch (Exception ex) {
                // Failures and cancellations are logged and the future completes normally with
                // null, so waiting callers only see completion.
                LOGGER.error("Background caching failed (or was cancelled) for dataset [name:{}, level:{}, requestId:{}].",
                        managedDataset.getName(),
                        managedDataset.getCacheOptions().getLevel(),
                        requestContext.requestId(),
                        ex);
                return null;
            } finally {
                // release the spark scheduler pool association
                SchedulerPool.clearLocalPool(sparkContext);

                // release the spark job group
                sparkContext.clearJobGroup();
            }
        });

        // Save the future so that the build can be cancelled should the dataset be removed or replaced.
        managedDataset.setCacheBuildFuture(cacheBuildOp);
    }

    /**
     * Cancels a running background build and waits for it, then releases any cache and points the
     * temp view back at the original dataset. Interruption or a timed-out wait becomes a
     * GeneralException. The caller should hold the entry's write lock.
     */
    protected void ensureUncached(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();

        // cancel a background cache build operation, if applicable
        if (managedDataset.isCacheBuildInProgress()) {
            // Cancellation interrupts the task thread, and together with the interruptible job
            // group this can stop running Spark jobs.
            managedDataset.cancelCacheBuild();

            try {
                // The wait is needed because the task may still be writing cachedDataset or the
                // temp view; returning early could let it re-cache after this method finishes.
                managedDataset.waitForCacheBuildCompletion();
            } catch (InterruptedException | TimeoutException ex) {
                throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
            }
        }

        // now, un-cache from the store
        if (!managedDataset.isCached()) {
            return;
        }

        try {
            // Uncaching clears the entry's cache fields, so isCached() becomes false even if
            // re-registering the view then fails.
            managedDataset.uncache();

            // register the original (uncached) dataset as the temp view again
            managedDataset.getDataset().createOrReplaceTempView(quoteIdentifier(managedDataset.getName()));

            LOGGER.info("Client [id:{}, address:{}] has uncached dataset [name:{}, requestId:{}] in {} ms.",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    requestContext.elapsedTime().toMillis());
        } catch (Exception ex) {
            LOGGER.error("Client [id:{}, address:{}] has failed to uncache dataset [name:{}, requestId:{}].",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    ex);
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Registers the original dataset as a temp view under the quoted name, so a name containing
     * dots or backticks stays a single identifier.
     */
    private void createOrReplaceTempView(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();

        try {
            managedDataset.getDataset().createOrReplaceTempView(quoteIdentifier(managedDataset.getName()));
        } catch (Exception ex) {
            LOGGER.error("Client [id:{}, address:{}] failed to create/replace temp view [name:{}, requestId:{}].",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    ex);
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Removes the temp view registered under this dataset's name; a failure becomes a
     * GeneralException for the client.
     */
    private void dropTempView(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();

        try {
            // dropTempView takes the plain view name; it does not parse a quoted identifier
            env.getSparkSession().catalog().dropTempView(managedDataset.getName());
        } catch (Exception ex) {
            LOGGER.error("Client [id:{}, address:{}] failed to drop temp view [name:{}, requestId:{}].",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    ex);
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Asks the Spark catalog to invalidate and refresh cached data and metadata for the view under
     * its quoted name, then stamps the refresh time on success.
     */
    private void refreshTempView(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();
        final Catalog catalog = env.getSparkSession().catalog();
        try {
            catalog.refreshTable(quoteIdentifier(managedDataset.getName()));

            managedDataset.stampRefreshedTime();
            LOGGER.info("Client [id:{}, address:{}] has refreshed table [name:{}, requestId:{}] in {} ms.",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    requestContext.elapsedTime().toMillis());
        } catch (Exception ex) {
            LOGGER.error("Client [id:{}, address:{}] failed to refresh table [name:{}, requestId:{}].",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    ex);
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * Optionally overrides the plan's size estimate and row count so the Spark optimizer sees
     * better statistics. Explicit values in the spec's analyze options win over computed ones, and
     * computed ones follow the spec's flags or the server configuration.
     */
    private void analyzeDataset(ManagedDatasetImpl managedDataset, RequestContext requestContext) throws GeneralException {
        final Client client = requestContext.client();

        try {
            AnalyzeOptions analyzeOpts = managedDataset.getDatasetSpec().getAnalyzeOptions();
            if (null == analyzeOpts) {
                // if there are no analyze options, just use the defaults
                analyzeOpts = new AnalyzeOptions();
            }

            // statistical analysis will be performed as per config values,
            // except when analysis options have been specified
            final FlintConf flintConf = env.getFlintConf();
            // Configuration supplies the defaults, and each is overridden only when the
            // corresponding option is explicitly set; for example, a config value of false with
            // sizeInBytesFromSample set to true yields true.
            boolean sizeInBytesFromSample = flintConf.getBooleanWithDefault(FlintConf.PROP_DATASET_ANALYSIS_SIZE_IN_BYTES_FROM_SAMPLE, FlintConf.DEFAULT_DATASET_ANALYSIS_SIZE_IN_BYTES_FROM_SAMPLE);
            boolean includeRowCount = flintConf.getBooleanWithDefault(FlintConf.PROP_DATASET_ANALYSIS_INCLUDE_ROW_COUNT, FlintConf.DEFAULT_DATASET_ANALYSIS_INCLUDE_ROW_COUNT);

            if (analyzeOpts.isSetSizeInBytesFromSample()) {
                sizeInBytesFromSample = analyzeOpts.isSizeInBytesFromSample();
            }

            if (analyzeOpts.isSetRowCountComputed()) {
                includeRowCount = analyzeOpts.isRowCountComputed();
            }

            final Dataset<Row> dataset = managedDataset.getDataset();
            final LogicalPlan plan = dataset.logicalPlan();

            // -1 marks a row count that is neither given nor computed yet, so dataset.count() runs
            // at most once below.
            long rowCount = -1;
            final boolean isCustomRowCount = analyzeOpts.isSetCustomRowCount();
            if (isCustomRowCount) {
                rowCount = analyzeOpts.getCustomRowCount();
            }

            // if a custom size in bytes was specified, use it
            if (analyzeOpts.isSetCustomSizeInBytes()) {
                // A custom size is written straight into the base relation, and any
                // size-from-sample request is then ignored.
                CustomSizeBytesAware.setBaseRelationSizeBytes(plan, analyzeOpts.getCustomSizeInBytes());
            // otherwise, if a size-from-sample was requested, compute and use that
            } else if (sizeInBytesFromSample) {
                // With a custom row count of 1000, the sample estimate reuses 1000 instead of
                // running a Spark count job.
                if (-1 == rowCount) {
                    rowCount = dataset.count();
                }
                CustomSizeBytesAware.setBaseRelationSizeBytes(plan, DatasetHelper.estimateDatasetSize(dataset, rowCount));
            }

            // The stats are read after the size override, so they reflect any custom or estimated
            // size.
            Statistics stats = plan.stats();

            // if a custom row count was specified, it takes precedence over the optional row count analysis
            if (isCustomRowCount) {
                // The statistics are rebuilt with the custom row count while keeping the size and
                // attribute stats, then attached to the plan's logical relation.
                stats = new Statistics(stats.sizeInBytes(), Some.apply(BigInt.apply(rowCount)), stats.attributeStats(), false);
                CustomStatisticsAware.setLogicalRelationStats(plan, stats);
            // otherwise, if a row count analysis was requested, compute and use that
            } else if (includeRowCount) {
                // A row count Spark already knows is kept; a count is computed only when the stats
                // carry none.
                if (stats.rowCount().isEmpty()) {
                    // if the row count has not already been computed, compute and use that
                    if (-1 == rowCount) {
                        rowCount = dataset.count();
                    }
                    stats = new Statistics(stats.sizeInBytes(), Some.apply(BigInt.apply(rowCount)), stats.attributeStats(), false);
                    CustomStatisticsAware.setLogicalRelationStats(plan, stats);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Client [id:{}, address:{}] failed to analyze dataset [name:{}, requestId:{}].",
                    client.getClientId(),
                    client.getRemoteAddressString(),
                    managedDataset.getName(),
                    requestContext.requestId(),
                    ex);
            throw ThriftServerHelper.toGeneralException(requestContext.requestId(), ex);
        }
    }

    /**
     * A single managed dataset: its spec, the original Spark dataset, usage counters, timestamps,
     * cache state and its own read/write lock. It is an inner class, so cache builds can read the
     * manager's current plan modifier.
     */
    final class ManagedDatasetImpl implements ManagedDataset {
        private final DatasetSpec datasetSpec;
        private final Dataset<Row> originalDataset;

        /**
         * Touch and query counters are atomic because touches can happen under a shared read lock,
         * and query counts are incremented without any lock.
         */
        private final AtomicLong touchCount = new AtomicLong();
        private final AtomicLong queryCount = new AtomicLong();
        private final Instant createdTime;

        /**
         * A non-fair lock: readers can share it, while writers (create, replace, cache, dispose)
         * get exclusive access.
         */
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

        /**
         * These fields are volatile so lock-free readers such as getDataset, getStorageInfo and
         * the maintenance timeout checks see the latest writes.
         */
        private volatile CacheOptions cacheOptions;
        /**
         * Starts as an already completed future, so a new entry reports no build in progress
         * without needing a null check.
         */
        private volatile Future<Void> cacheBuildFuture = ConcurrentUtils.constantFuture(null);
        private volatile Dataset<Row> cachedDataset = null;
        private volatile long numCachedRows = 0;
        private volatile Instant refreshedTime;
        private volatile Instant touchedTime;
        private volatile boolean disposed = false;

        /**
         * All three arguments must be non-null. The created, refreshed and touched times all start
         * at the same instant, so idle timers run from creation.
         */
        ManagedDatasetImpl(DatasetSpec datasetSpec, CacheOptions cacheOptions, Dataset<Row> dataset) {

            Objects.requireNonNull(datasetSpec);
            Objects.requireNonNull(cacheOptions);
            Objects.requireNonNull(dataset);

            this.datasetSpec = datasetSpec;
            this.cacheOptions = cacheOptions;
            this.originalDataset = dataset;

            this.createdTime = Instant.now();
            this.refreshedTime = this.createdTime;
            this.touchedTime = this.createdTime;
        }

        @Override
        public String getName() {
            return datasetSpec.getName();
        }

        @Override
        public DatasetSpec getDatasetSpec() {
            return datasetSpec;
        }

        @Override
        public CacheOptions getCacheOptions() {
            return cacheOptions;
        }

        private void setCacheOptions(CacheOptions theCacheOptions) {
            Objects.requireNonNull(theCacheOptions);
            this.cacheOptions = theCacheOptions;
        }

        @Override
        public Dataset<Row> getDataset() {
            return originalDataset;
        }

        @Override
        public Schema getSchema() {
            return ThriftServerHelper.toSchema(originalDataset.schema());
        }

        @Override
        public int getPartitionCount() {
            return originalDataset.rdd().getNumPartitions();
        }

        @Override
        public long getSizeInBytes() {
            // Reads Spark's plan statistics, which may carry a size written by analyzeDataset.
            return originalDataset.logicalPlan().stats().sizeInBytes().longValue();
        }

        @Override
        public Optional<Long> getRowCount() {
            // An empty Optional means no row count was attached, either by Spark or by
            // analyzeDataset.
            final Option<BigInt> rowCount = originalDataset.logicalPlan().stats().rowCount();
            if (rowCount.isDefined()) {
                return Optional.of(rowCount.get().longValue());
            }

            return Optional.empty();
        }

        @Override
        public long getTouchCount() {
            return touchCount.get();
        }

        @Override
        public long getQueryCount() {
            return queryCount.get();
        }

        @Override
        public Instant getCreatedTime() {
            return createdTime;
        }

        @Override
        public Instant getRefreshedTime() {
            return refreshedTime;
        }

        @Override
        public Instant getTouchedTime() {
            return touchedTime;
        }

        /**
         * This is safe under a read lock because it only writes a volatile field and an atomic
         * counter.
         */
        private void touch() {
            // volatile used
            touchedTime = Instant.now();

            touchCount.incrementAndGet();
        }

        private void incrementQueryCount() {
            queryCount.incrementAndGet();
        }

        private void stampRefreshedTime() {
            // volatile use
            refreshedTime = Instant.now();
        }

        @Override
        public boolean isCached() {
            // True only after a cache call has assigned cachedDataset and until uncache clears it;
            // a background build still running counts as not cached.
            return null != cachedDataset;
        }

        private boolean isCacheBuildInProgress() {
            // The initial constant future is already done, so this stays false until a background
            // build is submitted.
            return !cacheBuildFuture.isDone();
        }

        /**
         * Returns once the build finishes, fails or is cancelled; a wait exceeding five minutes
         * throws TimeoutException to the caller.
         */
        private void waitForCacheBuildCompletion() throws InterruptedException, TimeoutException {
            while (!cacheBuildFuture.isDone()) {
                try {
                    cacheBuildFuture.get(5, TimeUnit.MINUTES);
                } catch (java.util.concurrent.CancellationException | ExecutionException ex) {
                    break;
                }
            }
        }

        /**
         * The future is read once into a local so the check and the cancel act on the same build
         * even if the field is reassigned.
         */
        private void cancelCacheBuild() {
            final Future<Void> future = cacheBuildFuture;
            if (!future.isDone()) {
                LOGGER.warn("Canceling cache build operation for dataset [name:{}].", getName());
                future.cancel(true);
            }
        }

        /**
         * The options are read once into a local, so both conditions test the same object even if
         * setCacheOptions runs concurrently.
         */
        private boolean isCachingRequired() {
            final CacheOptions opts = cacheOptions;
            return opts.getStrategy() != CacheStrategy.OFF
                    && opts.getLevel() != CacheLevel.NONE
                    && !isCached()
                    && !isCacheBuildInProgress();
        }

        /**
         * Rejects null and refuses to overwrite a running build, whose future would otherwise
         * become unreachable and impossible to cancel.
         */
        private void setCacheBuildFuture(Future<Void> future) {
            if (null == future) {
                throw new NullArgumentException("future was null");
            }
            if (isCacheBuildInProgress()) {
                // Inconsistent state.  The caller should check the build state first.
                throw new IllegalStateException(
                        "Cache build operation was already in progress");
            }

            cacheBuildFuture = future;
        }

        /**
         * Persists the original dataset at the configured level and runs count() to materialize
         * it; cachedDataset is assigned only after the count succeeds, so a failure leaves the
         * entry uncached.
         */
        private Dataset<Row> cacheOriginalPlan() {
            final CacheLevel level = cacheOptions.getLevel();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Started caching dataset [name={}, storageLevel={}] with LogicalPlan:\n{}", getName(), level, originalDataset.logicalPlan().prettyJson());
            }
            final Instant startTime = Instant.now();
            originalDataset.persist(ThriftServerHelper.toStorageLevel(level));
            numCachedRows = originalDataset.count();
            cachedDataset = originalDataset;

            final Duration elapsedTime = Duration.between(startTime, Instant.now());
            LOGGER.info("Cached {} rows of dataset [name={}, storageLevel={}] in {} ms", numCachedRows, getName(), level, elapsedTime.toMillis());
            return cachedDataset;
        }

        /**
         * Same as cacheOriginalPlan, except that the persisted dataset is the output of the
         * manager's plan modifier, so the cache belongs to a different Dataset object than the
         * original.
         */
        private Dataset<Row> cacheModifiedPlan() {
            final CacheLevel level = cacheOptions.getLevel();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Started caching dataset [name={}, storageLevel={}] with LogicalPlan:\n{}", getName(), level, originalDataset.logicalPlan().prettyJson());
            }
            final Instant startTime = Instant.now();
            // The modifier is read when the build runs, so setPlanModifier affects only builds
            // started afterwards.
            Dataset<Row> cached = planModifier.apply(originalDataset);
            cached = cached.persist(ThriftServerHelper.toStorageLevel(level));
            numCachedRows = cached.count();
            cachedDataset = cached;

            final Duration elapsedTime = Duration.between(startTime, Instant.now());
            LOGGER.info("Cached {} rows of dataset [name={}, storageLevel={}] in {} ms", numCachedRows, getName(), level, elapsedTime.toMillis());
            return cachedDataset;
        }

        /**
         * Removes whichever dataset was cached through Spark's cache manager, then clears the
         * cached reference and row count; calling it when nothing is cached only resets the
         * fields.
         */
        void uncache() {
            final Dataset<Row> cached = cachedDataset;
            if (null != cached) {
                // Note: use SharedState rather than SQLContext
                cached.sparkSession().sharedState().cacheManager().uncacheQuery(cached, true);
            }
            cachedDataset = null;
            numCachedRows = 0;
        }

        @Override
        public DatasetStorageInfo getStorageInfo() {
            // The field is read once so the null check and the lookup use the same dataset even if
            // uncache runs in between.
            final Dataset<Row> cached = cachedDataset;
            final RDDInfo rddInfo;

            if (null != cached) {
                rddInfo = DatasetHelper.getStorageInfo(cached);
            } else {
                rddInfo = null;
            }

            // No cache, or no storage info from Spark for it, yields a default-constructed
            // DatasetStorageInfo.
            if (null != rddInfo) {
               final DatasetStorageInfo storageInfo = ThriftServerHelper.toDatasetStorageInfo(rddInfo);
               storageInfo.setNumCachedRows(numCachedRows);

               return storageInfo;
            }

            // otherwise, return an empty/default response
            return new DatasetStorageInfo();
        }

        /**
         * Disposal is one-way: nothing in this class ever resets the flag.
         */
        void setDisposed() {
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        /**
         * Only a live, cached dataset can time out its cache; for example, with idleSeconds of 600
         * this becomes true once more than 600 seconds pass after the last touch.
         */
        private boolean isCacheTimedOut() {
            if (isDisposed() || !isCached()) {
                return false;
            } else {
                return Instant.now().isAfter(getTouchedTime().plusSeconds(cacheOptions.idleSeconds));
            }
        }

        /**
         * The dataset's own idle limit comes from its spec, separate from the cache limit in the
         * cache options, so the cache can expire first while the view stays registered.
         */
        private boolean isDatasetTimedOut() {
            if (isDisposed()) {
                return false;
            } else {
                return Instant.now().isAfter(getTouchedTime().plusSeconds(datasetSpec.idleSeconds));
            }
        }

        /**
         * Both accessors return views of the same ReentrantReadWriteLock, so a thread holding the
         * read lock must release it before taking the write lock.
         */
        private Lock readLock() {
            return rwLock.readLock();
        }

        private Lock writeLock() {
            return rwLock.writeLock();
        }

        @Override
        public String toString() {
            // Reflection includes every field of the instance, among them the spec, the datasets
            // and the lock.
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
}
