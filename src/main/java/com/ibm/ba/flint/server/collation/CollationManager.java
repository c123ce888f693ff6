package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.util.spark.SparkIOCryptoHelper;
import com.ibm.ba.flint.server.util.spark.SparkIOCryptoProvider;
import com.ibm.ba.flint.util.AutoLock;
import com.ibm.ba.flint.util.RefCountSupport;
import com.ibm.ba.flint.util.RefCounted;
import com.ibm.ba.flint.util.SafeRunnable;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RawCollationKey;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.SparkConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one set of scoped sort-key stores per collator, hands them out by reference count, and
 * closes idle or excess stores from a periodic maintenance task run on the supplied scheduler.
 */
public class CollationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollationManager.class);
    /**
     * One mebibyte; used both to convert the configured disk limit and as the slack tolerated
     * before disk pruning starts.
     */
    private static final long MEGABYTE = 1024*1024;

    private final SortKeyStoreFactory storeFactory;
    private final ConcurrentMap<CollatorKey, ScopedStores> collator2ScopedStores = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    private final Duration maintenanceInterval;
    private final Duration storeMaxIdleTime;
    private final int storeMaxCount;
    private final long storeMaxDiskSizeBytes;

    private ScheduledFuture<?> maintenanceFuture;

    /**
     *
     * @param sparkConf Spark configuration
     * @param scheduler Scheduler for CollationManager maintenance tasks.
     */
    public CollationManager(SparkConf sparkConf, ScheduledExecutorService scheduler) {
        Objects.requireNonNull(sparkConf);
        Objects.requireNonNull(scheduler);

        this.scheduler = scheduler;
        this.storeFactory = createSortKeyStoreFactory(sparkConf);

        // The store settings are flint.* keys, so they come from the active FlintConf, not the SparkConf.
        final FlintConf flintConf = FlintEnv.getActiveEnv().getFlintConf();
        this.maintenanceInterval = Duration.ofSeconds(flintConf.getLongWithDefault(FlintConf.PROP_COLLATION_STORE_MAINTENANCE_INTERVAL_SECONDS, FlintConf.DEFAULT_COLLATION_STORE_MAINTENANCE_INTERVAL_SECONDS));
        this.storeMaxIdleTime = Duration.ofSeconds(flintConf.getLongWithDefault(FlintConf.PROP_COLLATION_STORE_IDLE_SECONDS, FlintConf.DEFAULT_COLLATION_STORE_IDLE_SECONDS));
        this.storeMaxCount = flintConf.getIntWithDefault(FlintConf.PROP_COLLATION_STORE_MAX_COUNT, FlintConf.DEFAULT_COLLATION_STORE_MAX_COUNT);
        // The config value is read as an int number of megabytes and widened here, so 4096 MB
        // becomes 4,294,967,296 bytes without int overflow.
        this.storeMaxDiskSizeBytes = MEGABYTE * flintConf.getIntWithDefault(FlintConf.PROP_COLLATION_STORE_MAX_DISK_SIZE_MB, FlintConf.DEFAULT_COLLATION_STORE_MAX_DISK_SIZE_MB);
    }

    private static SortKeyStoreFactory createSortKeyStoreFactory(final SparkConf sparkConf) {
        final SparkIOCryptoHelper cryptoHelper = new SparkIOCryptoHelper(sparkConf);
        if (cryptoHelper.isIOEncryptionEnabled()) {
            // A single key is generated once per manager and shared by every store it creates;
            // only the IV differs per store.
            final byte[] keyBytes = cryptoHelper.generateKey();
            // Each store gets its own crypto provider with a freshly generated IV
            return () -> {
                byte[] ivBytes = cryptoHelper.generateIV();
                return new MapDbSortKeyStore(sparkConf, new SparkIOCryptoProvider(cryptoHelper, keyBytes, ivBytes));
            };
        } else {
            return () -> new MapDbSortKeyStore(sparkConf);
        }
    }

    /**
     * collate and decollate depend on a context bound to the calling thread; calling them without
     * one fails instead of guessing a collator or store.
     */
    private static CollationContext getCollationContext() {
        CollationContext context = CollationContext.get();
        if (null != context) {
            return context;
        } else {
            throw new FlintRuntimeException("Expected a CollationContext to be bound to current Thread, but found none.");
        }
    }

    private static SortKey createSortKey(String value, Collator collator) {
        // A null key argument makes ICU allocate a fresh RawCollationKey, so each call returns
        // bytes not shared with earlier keys.
        RawCollationKey collKey = collator.getRawCollationKey(value, null);
        return new SortKey(collKey.releaseBytes());
    }

    /**
     * Initiate the maintenance schedule for the stores
     */
    public synchronized void start() {
        // The initial delay and period are both truncated to whole seconds; a sub-second interval
        // would become zero and make the delay call reject it.
        this.maintenanceFuture = scheduler.scheduleWithFixedDelay(
                SafeRunnable.wrapWithHandler(
                        this::maintain,
                        t -> LOGGER.error("An unexpected error occured during collation store maintenance", t)),
                maintenanceInterval.getSeconds(), maintenanceInterval.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Stop the CollationManager and release resources held by the managed stores
     */
    public synchronized void stop() {
        if (null != maintenanceFuture) {
            // Interrupts a maintenance run in progress, but stores are then closed regardless of
            // reference counts, so callers still holding contexts see closed stores.
            maintenanceFuture.cancel(true);

            collator2ScopedStores.values().forEach(ScopedStores::closeAllStoresQuietly);
            collator2ScopedStores.clear();
        } else {
            // Calling stop twice also ends here the second time only if start was never called,
            // since maintenanceFuture is not reset.
            throw new IllegalStateException("CollationManager was not started");
        }
    }

    public List<StoreStats> collectStoreStats() {
        return collator2ScopedStores.values().stream()
                .flatMap(s -> s.collectStoreStats().stream())
                .collect(Collectors.toList());
    }

    public SortKey collate(String value) {

        CollationContext context = getCollationContext();

        LOGGER.debug("Collate [value={}, collator={}, scope={}]", value, context.getCollatorKey(), context.getCollatorScope());

        SortKeyStore store = context.getStore();
        Collator collator = context.getCollator();

        // The store returns a cached key for the value when present and otherwise computes it with
        // this context's collator.
        return store.getSortKey(value, s -> createSortKey(s, collator));
    }

    public String decollate(SortKey sortKey) {

        CollationContext context = getCollationContext();

        LOGGER.debug("Decollate [sortKey={}, collator={}, scope={}]", sortKey, context.getCollatorKey(), context.getCollatorScope());

        SortKeyStore store = context.getStore();

        String value = store.getString(sortKey);
        // A missing string means the key was not produced by this store chain, or the store that
        // produced it has since been pruned or expired.
        if (null == value) {
            throw new FlintRuntimeException(String.format("Failed to resolve the string value associated to the specified sort key [sortKey=%s, collator=%s, scope=%s].", sortKey, context.getCollatorKey(), context.getCollatorScope()));
        }

        return value;
    }

    CollationContext createCollationContext(CollatorKey collatorKey, CollatorScope collatorScope) {

        Objects.requireNonNull(collatorKey);
        Objects.requireNonNull(collatorScope);

        // Collator lookup comes before store acquisition so a failing lookup leaves no reference
        // count raised.
        Collator collator = CollatorCache.get(collatorKey);
        SortKeyStore store = getStore(collatorKey, collatorScope);
        LOGGER.debug("Created CollationContext [collator={}, scope={}]", collatorKey, collatorScope);
        return new CollationContext(collatorKey, collatorScope, collator, store);
    }

    private SortKeyStore getStore(final CollatorKey collatorKey, final CollatorScope collatorScope) {

        LOGGER.debug("Accessing store [collator={}, scope={}]", collatorKey, collatorScope);

        // The ScopedStores entry for a collator is never removed from the map, even after all its
        // stores are closed.
        final ScopedStores scopedStores = collator2ScopedStores
                .computeIfAbsent(collatorKey, key -> new ScopedStores(key));

        // Both the primary and every secondary store returned here hold a reference taken for the
        // caller; the returned store's close must release them or they are never pruned or
        // expired.
        final ManagedSortKeyStore primaryStore = scopedStores.getOrCreatePrimaryStore(collatorScope);
        assert primaryStore.getRefCount() > 0 : "Expected non-zero ref count";

        final List<ManagedSortKeyStore> secondaryStores = scopedStores.getSecondaryStores(collatorScope);
        assert secondaryStores.stream().allMatch(s -> s.getRefCount() > 0) : "Expected non-zero ref count";

        return new SecondarySortKeyStore(primaryStore, secondaryStores);
    }

    /**
     * Perform maintenance on the managed stores, i.e., expire idle stores, prune
     * oldest stores and dump store stats.
     */
    void maintain() {

        // Close any store that has been idle for a long time
        collator2ScopedStores.values().forEach(ScopedStores::closeExpiredStoresQuietly);

        // Create a list of stores sorted by access time (oldest first)
        List<ManagedSortKeyStore> storesByAccessTime = collator2ScopedStores.values().stream()
                .flatMap(ScopedStores::getAllStoresAsStream)
                .filter(s -> !s.isClosed())
                .sorted(Comparator.comparing(ManagedSortKeyStore::getAccessedTime))
                .collect(Collectors.toList());

        // Close least-recently accessed stores until store count is below the limit
        List<ManagedSortKeyStore> pruned = new LinkedList<>();
        // Only stores with a reference count of zero can be pruned, so the count may stay above
        // the limit when older stores are still in use.
        if (storesByAccessTime.size() > storeMaxCount) {
            LOGGER.warn("CollationManager has too many stores (current:{}, allowed:{}); least-recently accessed stores will be pruned", storesByAccessTime.size(), storeMaxCount);

            final Iterator<ManagedSortKeyStore> it = storesByAccessTime.iterator();
            // Removing through the iterator shrinks the list, which is what the loop condition
            // measures.
            while (storesByAccessTime.size() > storeMaxCount && it.hasNext()) {
                final ManagedSortKeyStore store = it.next();
                if (store.tryPruneQuietly()) {
                    pruned.add(store);
                    it.remove();
                }
            }
        }

        // Close least-recently accessed stores until disk usage is below the limit
        long totalDiskSizeBytes = storesByAccessTime.stream().mapToLong(ManagedSortKeyStore::sizeBytes).sum();
        // Pruning starts only when usage exceeds the limit by more than one megabyte, e.g. 4097.5
        // MB against 4096 MB triggers it but 4096.5 MB does not.
        if ((totalDiskSizeBytes - storeMaxDiskSizeBytes) > MEGABYTE) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("CollationManager is using too much disk space (current:{}, allowed:{}, overage:{}); least-recently accessed stores will be pruned", FileUtils.byteCountToDisplaySize(totalDiskSizeBytes), FileUtils.byteCountToDisplaySize(storeMaxDiskSizeBytes), FileUtils.byteCountToDisplaySize(totalDiskSizeBytes - storeMaxDiskSizeBytes));
            }

            final Iterator<ManagedSortKeyStore> it = storesByAccessTime.iterator();
            while (((totalDiskSizeBytes - storeMaxDiskSizeBytes) > MEGABYTE) && it.hasNext()) {
                final ManagedSortKeyStore store = it.next();
                // Size is read before pruning because a closed store may no longer report it.
                long sizeBytes = store.sizeBytes();
                if (store.tryPruneQuietly()) {
                    pruned.add(store);
                    it.remove();
                    totalDiskSizeBytes -= sizeBytes;
                }
            }
        }

        // Remove pruned stores from the map
        pruned.forEach(s -> {
           ScopedStores scopedStores = collator2ScopedStores.get(s.getCollatorKey());
           if (null != scopedStores) {
               // Two-argument remove only drops the entry if it still maps to this exact store, so
               // a replacement created concurrently for the same scope is kept.
               scopedStores.scope2Store.remove(s.getCollatorScope(), s);
           }
        });

        // Dump stats
        if (LOGGER.isDebugEnabled()) {
            List<StoreStats> storeStats = collectStoreStats();
            LOGGER.debug("Dumping stats for all stores:\n{}", storeStats.stream().map(StoreStats::toString).collect(Collectors.joining("\n")));
        }
    }

    /**
     * Wrapper for SortKeyStore that keeps track of
     * access and idle time, performs reference counting, and provides handling
     * for expiration and orderly closing.
     * <p>
     * Note that close() does not close the underlying store; it only
     * releases one reference. {@link #incrementRefCount()},
     * {@link #decrementRefCount()}, and all _quiet_ methods are thread-safe.
     * <p>
     * The behavior of stores in terms on idle-time, expiration, etc. is
     * enforced by {@link CollationManager}.
     */
    private static class ManagedSortKeyStore implements SortKeyStore, RefCounted {

        private final CollatorKey collatorKey;
        private final CollatorScope collatorScope;
        private final SortKeyStore store;

        private final Lock lock = new ReentrantLock();
        private final RefCountSupport refCount = new RefCountSupport();

        // Written under lock
        private volatile Instant accessedTime;
        private volatile boolean closed = false;

        ManagedSortKeyStore(CollatorKey collatorKey, CollatorScope collatorScope, SortKeyStore store) {
            Objects.requireNonNull(collatorKey);
            Objects.requireNonNull(collatorScope);
            Objects.requireNonNull(store);

            this.collatorKey = collatorKey;
            this.collatorScope = collatorScope;
            this.store = store;
            this.accessedTime = Instant.now();
        }

        // ------------------
        // Delegation methods
        // ------------------

        @Override
        public long entryCount() {
            return store.entryCount();
        }

        @Override
        public long sizeBytes() {
            return store.sizeBytes();
        }

        @Override
        public SortKey getSortKey(String value, Function<String, SortKey> compute) {
            return store.getSortKey(value, compute);
        }

        @Override
        public String getString(SortKey sortKey) {
            return store.getString(sortKey);
        }

        // -------------------------
        // Unmanaged utility methods
        // -------------------------

        boolean isClosed() {
            return closed;
        }

        /**
         * Simply decrements the reference count and does not
         * perform an actual close.
         */
        @Override
        public void close() {
            decrementRefCount();
        }

        // -----------------------
        // Reference Counting APIs
        // -----------------------

        @Override
        public int getRefCount() {
            try (AutoLock ignored = new AutoLock(lock)) {
                return refCount.getRefCount();
            }
        }

        @Override
        public int decrementRefCount() {
            try (AutoLock ignored = new AutoLock(lock)) {
                return refCount.decrementRefCount();
            }
        }

        @Override
        public int incrementRefCount() {
            try (AutoLock ignored = new AutoLock(lock)) {
                return refCount.incrementRefCount();
            }
        }

        // -------------------
        // Managed utility API
        // -------------------

        Instant getAccessedTime() {
            return accessedTime;
        }

        CollatorKey getCollatorKey() {
            return collatorKey;
        }

        CollatorScope getCollatorScope() {
            return collatorScope;
        }

        StoreStats getStoreStats() {
            // Reads the underlying store directly, so it may be called on a closed store depending
            // on how that store handles it.
            return new StoreStats(collatorKey, collatorScope, store.entryCount(), store.sizeBytes(), idleTime());
        }

        /**
         * Updates the last-accessed time to the current time and
         * increments reference count atomically.
         * The update fails if the store has already been closed.
         *
         * @return true if the ref count was incremented, false otherwise.
         */
        boolean tryUpdateAccessedTimeAndIncRefCount() {
            // Unlocked pre-check; the decision is repeated under the lock because a close can
            // happen in between.
            if (closed) {
                return false;
            } else {
                try (AutoLock ignored = new AutoLock(lock)) {
                    if (!closed) {
                        accessedTime = Instant.now();
                        // Reentrant lock, so re-acquiring it in incrementRefCount here does not
                        // deadlock.
                        incrementRefCount();
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        Duration idleTime() {
            return Duration.between(accessedTime, Instant.now());
        }

        boolean hasExpired(Duration timeout) {
            return idleTime().compareTo(timeout) > 0;
        }

        /**
         * Closes the store if it has been idle longer than the given time and
         * the reference count is zero. This method has no effect if invoked
         * on a store that has already been closed.
         *
         * @return <code>true</code> if the store was closed, <code>false</code> otherwise.
         */
        boolean tryExpireQuietly(Duration expireTime) {
            if (closed) {    // Fast inline check without locking
                return false;
            }

            try (AutoLock ignored = new AutoLock(lock)) {
                // Checking the count under the same lock as tryUpdateAccessedTimeAndIncRefCount
                // ensures no reference can be gained between this test and the close.
                if (closed || getRefCount() > 0) {
                    return false;
                }

                if (hasExpired(expireTime)) {
                    // Marked closed before closing the delegate, so a failing close still leaves
                    // the store closed and counted as expired.
                    closed = true;
                    LOGGER.info("Store has expired and will be closed [collator={}, scope={}]", collatorKey, collatorScope);

                    try {
                        store.close();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to close expired store [collator={}, scope={}]", collatorKey, collatorScope, ex);
                    }
                    return true;
                }

                return false;
            }
        }

        /**
         * Closes the store if its reference count is zero. This method has no effect if
         * invoked on a store that has already been closed.
         *
         * @return <code>true</code> if the store was closed, <code>false</code> otherwise.
         */
        boolean tryPruneQuietly() {
            if (closed) {    // Fast inline check without locking
                return false;
            }

            try (AutoLock ignored = new AutoLock(lock)) {
                if (closed || getRefCount() > 0) {
                    return false;
                }
                // Unlike expiry, pruning ignores idle time; any unreferenced store qualifies.
                closed = true;

                try {
                    store.close();
                } catch (Exception ex) {
                    LOGGER.error("Failed to prune store [collator={}, scope={}]", collatorKey, collatorScope, ex);
                }

                return true;
            }
        }

        /**
         * Close the store ignoring the state of its reference count.
         * This method has no effect if invoked on a store that has already been closed.
         */
        void closeQuietly() {
            if (closed) {    // Fast inline check without locking
                return;
            }

            try (AutoLock ignored = new AutoLock(lock)) {
                if (closed) {
                    return;
                }

                if (getRefCount() > 0) {
                    LOGGER.warn("Closing store with non-zero reference count (count={}). This may indicate a bug!", getRefCount());
                }
                closed = true;

                try {
                    store.close();
                } catch(Exception ex) {
                    LOGGER.error("Failed to close store [collator={}, scope={}]", collatorKey, collatorScope, ex);
                }
            }
        }
    }

    public static class StoreStats {

        private final CollatorKey collatorKey;
        private final CollatorScope collatorScope;
        private final long entryCount;
        private final long sizeBytes;
        private final Duration idleTime;

        public StoreStats(CollatorKey collatorKey, CollatorScope collatorScope, long entryCount, long sizeBytes, Duration idleTime) {
            this.collatorKey = collatorKey;
            this.collatorScope = collatorScope;
            this.entryCount = entryCount;
            this.sizeBytes = sizeBytes;
            this.idleTime = idleTime;
        }

        public CollatorKey getCollatorKey() {
            return collatorKey;
        }

        public CollatorScope getCollatorScope() {
            return collatorScope;
        }

        public long getEntryCount() {
            return entryCount;
        }

        public long getSizeBytes() {
            return sizeBytes;
        }

        public Duration getIdleTime() {
            return idleTime;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                    .append("collatorKey", collatorKey)
                    .append("collatorScope", collatorScope)
                    .append("entryCount", entryCount)
                    .append("sizeBytes", sizeBytes)
                    .append("idleTime", idleTime)
                    .toString();
        }
    }

    /**
     * Simple container for a set of scoped stores belonging to the same Collator.
     * Provides thread-safe methods to acquire access to scoped stores.
     */
    private class ScopedStores {

        private final CollatorKey collatorKey;
        private final ConcurrentMap<CollatorScope, ManagedSortKeyStore> scope2Store = new ConcurrentHashMap<>();

        ScopedStores(CollatorKey collatorKey) {
            Objects.requireNonNull(collatorKey);
            this.collatorKey = collatorKey;
        }

        Stream<ManagedSortKeyStore> getAllStoresAsStream() {
            return scope2Store.values().stream();
        }

        /**
         *
         * @param scope CollatorScope associated to the requested primary store
         * @return primary store
         */
        ManagedSortKeyStore getOrCreatePrimaryStore(CollatorScope scope) {
            // compute runs atomically per scope, so two callers for the same scope never create
            // two stores.
            return scope2Store.compute(scope, (s, current) -> {
                // Return existing store if we can bump the ref count
                if (null != current && current.tryUpdateAccessedTimeAndIncRefCount()) {
                    LOGGER.debug("Cache hit on primary store [collator={}, scope={}]", collatorKey, scope);
                    return current;
                }

                // Otherwise create a new store
                LOGGER.debug("Cache miss on primary store [collator={}, scope={}]", collatorKey, scope);
                ManagedSortKeyStore newStore = new ManagedSortKeyStore(collatorKey, scope, storeFactory.create());
                // A new store is never closed yet, so this always succeeds and leaves the count at
                // one.
                newStore.tryUpdateAccessedTimeAndIncRefCount();    // The new store must hold the caller's reference

                return newStore;
            });
        }

        /**
         *
         * @param scope CollatorScope associated to the primary store
         * @return secondary stores contained in the primary store's scope, if any
         */
        List<ManagedSortKeyStore> getSecondaryStores(CollatorScope scope) {
            return scope2Store.values().stream()
                    .filter(s -> scope.contains(s.getCollatorScope()) && !scope.equals(s.getCollatorScope()))
                    .filter(ManagedSortKeyStore::tryUpdateAccessedTimeAndIncRefCount)
                    .peek(s -> LOGGER.debug("Cache hit on secondary store [scope={}]", s.getCollatorScope()))
                    .collect(Collectors.toList());
        }

        List<StoreStats> collectStoreStats() {
            return scope2Store.values().stream()
                    .map(ManagedSortKeyStore::getStoreStats)
                    .collect(Collectors.toList());
        }

        void closeExpiredStoresQuietly() {
            final List<ManagedSortKeyStore> expired = scope2Store.values().stream()
                    .filter(store -> store.tryExpireQuietly(storeMaxIdleTime))
                    .collect(Collectors.toList());

            // Conditional remove keeps any store that replaced the expired one under the same
            // scope.
            expired.forEach(store -> scope2Store.remove(store.getCollatorScope(), store));
        }

        void closeAllStoresQuietly() {
            LOGGER.info("Closing all scoped stores [collator={}]", collatorKey);

            scope2Store.values().forEach(ManagedSortKeyStore::closeQuietly);
            scope2Store.clear();
        }
    }
}
