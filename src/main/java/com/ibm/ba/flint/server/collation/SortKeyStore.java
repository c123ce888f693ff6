package com.ibm.ba.flint.server.collation;

import java.util.function.Function;

/**
 * The {@link SortKeyStore} maintains a mapping from column value strings to
 * their corresponding {@link SortKey} representation.
 */
public interface SortKeyStore {

    /**
     * Returns the number of entries in the store.
     *
     * @return the number of entries in the store.
     */
    long entryCount();

    /**
     * Returns the size of the underlying storage in bytes.
     *
     * @return the size in bytes.
     */
    long sizeBytes();

    /**
     * Returns a SortKey instance for the given key string. If no such instance exists,
     * it will be created using the supplied factory. The factory may be <code>null</code>,
     * in which case a <code>null</code> value may be returned if no mapping exists.
     *
     * @param key     the string key to retrieve the sort key for.
     * @param factory a mapping function to create and store a new entry for the
     *                provided {@code key} string if it does not exist yet.
     * @return the SortKey instance for the given key string.
     */
    SortKey getSortKey(String key, Function<String, SortKey> factory);

    /**
     * Returns the string value for the given sortKey, or <code>null</code> if no such mapping exists.
     *
     * @param sortKey the sort key.
     * @return the string value.
     */
    String getString(SortKey sortKey);

    /**
     * Closes the sort key store.
     */
    void close();

}
