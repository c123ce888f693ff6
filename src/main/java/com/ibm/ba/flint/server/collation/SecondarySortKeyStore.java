package com.ibm.ba.flint.server.collation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/*
 * A composite sort key store consisting of a primary and further secondary
 * stores. Lookups try the secondary stores first and then the primary store,
 * which is the only one where missing sort keys are computed and stored.
 */
public class SecondarySortKeyStore implements CompositeSortKeyStore {

    private final SortKeyStore primaryStore;

    private final List<SortKeyStore> secondaryStores;

    private volatile boolean closed = false;

    /*
     * @param primaryStore primary store to which keys are written and read
     * @param secondaryStores secondary stores may contain additional entries
     */
    public SecondarySortKeyStore(
            SortKeyStore primaryStore, List<? extends SortKeyStore> secondaryStores) {
        this.primaryStore = primaryStore;
        // Copied so later changes to the caller's list do not affect this store.
        this.secondaryStores = new ArrayList<>(secondaryStores);
    }

    /*
     * Returns all components of this store, primary store comes first
     */
    @Override
    public List<SortKeyStore> getComponents() {
        assert !closed: "Store was closed";

        final List<SortKeyStore> components = new ArrayList<>(1 + secondaryStores.size());
        components.add(primaryStore);
        components.addAll(secondaryStores);
        return components;
    }

    @Override
    public long entryCount() {
        // Returns 0 after close instead of asserting, so size reporting stays usable on closed
        // stores.
        if (closed) {
            return 0;
        }

        //@formatter:off
        return primaryStore.entryCount()
                + secondaryStores.stream().mapToLong(SortKeyStore::entryCount).sum();
        //@formatter:on
    }

    @Override
    public long sizeBytes() {
        if (closed) {
            return 0;
        }

        //@formatter:off
        return primaryStore.sizeBytes()
                + secondaryStores.stream().mapToLong(SortKeyStore::sizeBytes).sum();
        //@formatter:on
    }

    @Override
    public SortKey getSortKey(String value, Function<String, SortKey> compute) {
        assert !closed: "Store was closed";

        SortKey key = null;

        for (SortKeyStore store : secondaryStores) {
            // Secondary stores are queried read-only with a null compute; only the primary store
            // ever gains entries.
            key = store.getSortKey(value, null);

            if (null != key) {
                break;
            }
        }

        // Falls back to the primary store, which computes and stores the key when it is missing.
        if (null == key) {
            key = primaryStore.getSortKey(value, compute);
        }

        return key;
    }

    @Override
    public String getString(SortKey sortKey) {
        assert !closed: "Store was closed";

        String value = null;

        for (SortKeyStore store : secondaryStores) {
            value = store.getString(sortKey);

            if (null != value) {
                break;
            }
        }

        if (null == value) {
            value = primaryStore.getString(sortKey);
        }

        return value;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        closed = true;

        // Closes every component, so the composite owns its primary and secondary stores.
        primaryStore.close();
        secondaryStores.forEach(SortKeyStore::close);
    }

}
