/*
 * Keeps an in-memory two-way mapping between strings and their sort keys in two concurrent maps,
 * filling both when getSortKey computes a new key, while getString answers the reverse lookup.
 * close empties both maps and makes a repeated close a no-op; the other methods check the closed
 * flag only through assertions, which run only when enabled.
 */
package com.ibm.ba.flint.server.collation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/*
 * An in-memory sort key store backed by a pair of hashmaps.
 */
public class HeapSortKeyStore implements SortKeyStore {

    private final ConcurrentMap<String,SortKey> string2SortKey;
    private final ConcurrentMap<SortKey,String> sortKey2String;

    private volatile boolean closed = false;

    public HeapSortKeyStore() {
        this.string2SortKey = new ConcurrentHashMap<>();
        this.sortKey2String = new ConcurrentHashMap<>();
    }

    @Override
    public long entryCount() {
        assert !closed: "Store was closed";

        return string2SortKey.size();
    }

    @Override
    public long sizeBytes() {
        assert !closed: "Store was closed";

        // rough estimate: fixed overhead per map entry plus the key's payload
        //@formatter:off
        final long string2SortKeySize = string2SortKey.keySet().stream()
                .mapToLong(s -> 150L + 2L * s.length())
                .sum();

        // A sort key adds its raw byte length instead of two bytes per char; for example, a
        // 10-char string costs 150 + 20 = 170 and a 12-byte key costs 162.
        final long sortKey2StringSize = sortKey2String.keySet().stream()
                .mapToLong(k -> 150L + k.rawKey().length)
                .sum();
        //@formatter:on

        return string2SortKeySize + sortKey2StringSize;
    }

    @Override
    public SortKey getSortKey(String value, Function<String,SortKey> compute) {
        assert !closed: "Store was closed";

        SortKey sortKey = string2SortKey.get(value);

        // A null compute makes this a pure lookup that returns null when the value is absent.
        if (null == sortKey && null != compute) {
            sortKey = compute.apply(value);

            // resolve conflict in case of concurrent accesses
            final SortKey conflict = string2SortKey.putIfAbsent(value, sortKey);

            // Another thread stored first: its key is returned and the reverse entry is left to
            // that thread.
            if (null != conflict) {
                sortKey = conflict;
            } else {
                sortKey2String.putIfAbsent(sortKey, value);
            }
        }

        return sortKey;
    }

    @Override
    public String getString(SortKey sortKey) {
        assert !closed: "Store was closed";

        return sortKey2String.get(sortKey);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        closed = true;

        string2SortKey.clear();
        sortKey2String.clear();
    }

}
