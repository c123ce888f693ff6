package com.ibm.ba.flint.server.collation;

/**
 * Functional interface to create a new {@link SortKeyStore}
 */
@FunctionalInterface
interface SortKeyStoreFactory {
    /**
     * Creates a new {@link SortKeyStore} instance.
     * @return a new {@link SortKeyStore} instance.
     */
    SortKeyStore create();
}
