package com.ibm.ba.flint.server.collation;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/*
 * A utility class for caching collator objects. This cache is unbounded and should only be used
 * if the number of collators in action is likely to be small.
 */
class CollatorCache {

    /**
     * Unbounded and never evicted; one frozen collator per distinct key for the life of the JVM.
     */
    private static final ConcurrentHashMap<CollatorKey,Collator> key2Collator = new ConcurrentHashMap<>();

    private CollatorCache() {
    }

    /*
     * Obtains a collator from the cache or instantiates it if not yet present.
     * @param key non-null key
     */
    public static Collator get(CollatorKey key) {
        Objects.requireNonNull(key,"key must not be null");

        // computeIfAbsent builds each collator at most once per key, even under concurrent access.
        return key2Collator.computeIfAbsent(key, (k) -> {
            Collator coll = Collator.getInstance(key.getLocale());

            // UNSPECIFIED keeps the locale default from ICU instead of overriding it.
            if(key.getStrength() != CollatorKey.UNSPECIFIED) {
                coll.setStrength(key.getStrength());
            }

            if(key.getDecomposition() != CollatorKey.UNSPECIFIED) {
                coll.setDecomposition(key.getDecomposition());
            }

            // freeze to prevent accidental modification since collator instances are
            // shared
            coll.freeze();

            return coll;
        });
    }

    /*
     * Obtains a collator from the cache or instantiates it if not yet present.
     * @param locale non-null
     * @param strength collation strength
     * @param decomposition decomposition mode
     */
    public static Collator get(ULocale locale, int strength, int decomposition) {
        Objects.requireNonNull(locale,"locale must not be null");

        // Builds a fresh key only for lookup; equal keys share one cached collator.
        final CollatorKey key = new CollatorKey(locale, strength, decomposition);
        return get(key);
    }

}
