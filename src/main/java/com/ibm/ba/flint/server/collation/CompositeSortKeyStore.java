package com.ibm.ba.flint.server.collation;

import java.util.List;

/**
 * A sort key store assembled from other stores.
 */
public interface CompositeSortKeyStore extends SortKeyStore {

    /*
     * Returns all components of this composite store
     */
    public List<SortKeyStore> getComponents();
}
