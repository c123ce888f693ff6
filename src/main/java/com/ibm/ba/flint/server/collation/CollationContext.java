package com.ibm.ba.flint.server.collation;

import com.ibm.icu.text.Collator;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The collator and sort key store used by collate and decollate on the thread the context is
 * bound to.
 */
public class CollationContext {

    private static final ThreadLocal<CollationContext> CURRENT = new ThreadLocal<>();

    private final CollatorKey collatorKey;
    private final CollatorScope collatorScope;
    private final Collator collator;
    private final SortKeyStore store;
    private final AtomicBoolean released = new AtomicBoolean(false);

    CollationContext(CollatorKey collatorKey, CollatorScope collatorScope, Collator collator, SortKeyStore store) {
        this.collatorKey = Objects.requireNonNull(collatorKey);
        this.collatorScope = Objects.requireNonNull(collatorScope);
        this.collator = Objects.requireNonNull(collator);
        this.store = Objects.requireNonNull(store);
    }

    /**
     * @return the context bound to the current thread, or null if there is none
     */
    public static CollationContext get() {
        return CURRENT.get();
    }

    public static void set(CollationContext context) {
        CURRENT.set(context);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public CollatorKey getCollatorKey() {
        return collatorKey;
    }

    public CollatorScope getCollatorScope() {
        return collatorScope;
    }

    public Collator getCollator() {
        return collator;
    }

    public SortKeyStore getStore() {
        return store;
    }

    /**
     * Closes the store, which releases the references it holds; only the first call has an effect.
     */
    public void release() {
        if (released.compareAndSet(false, true)) {
            store.close();
        }
    }
}
