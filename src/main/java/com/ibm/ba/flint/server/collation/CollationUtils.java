package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.spark.SparkEnvComponent;
import com.ibm.ba.flint.util.xfun.XFunction0;
import com.ibm.ba.flint.util.xfun.XRunnable;
import com.ibm.icu.util.ULocale;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkEnv;

/*
 * Static utilities for interacting with collators.
 */
public class CollationUtils {

    static final String PROP_COLLATOR_LOCALE = "collator.locale";

    static final String PROP_COLLATOR_STRENGTH = "collator.strength";

    static final String PROP_COLLATOR_DECOMPOSITION = "collator.decomposition";

    static final String PROP_COLLATOR_SCOPE = "collator.scope";

    private CollationUtils() {
    }

    /*
     * Returns a collator key from context entries.
     * @param contextualProps context entries
     * @return key or empty if no collator defined
     */
    public static Optional<CollatorKey> getCollatorKey(Map<String, String> contextualProps) {
        Objects.requireNonNull(contextualProps);

        // Only the locale key decides whether a collator is defined; strength and decomposition
        // alone are ignored and fall back to UNSPECIFIED when absent or empty.
        if (contextualProps.containsKey(PROP_COLLATOR_LOCALE)) {
            final ULocale locale = new ULocale(contextualProps.get(PROP_COLLATOR_LOCALE));
            // A non-numeric strength value throws NumberFormatException rather than falling back
            // to the default.
            final int strength = parseIntOrDefault(contextualProps.get(PROP_COLLATOR_STRENGTH), CollatorKey.UNSPECIFIED);
            final int decomposition = parseIntOrDefault(contextualProps.get(PROP_COLLATOR_DECOMPOSITION), CollatorKey.UNSPECIFIED);

            return Optional.of(new CollatorKey(locale, strength, decomposition));

        } else {
            return Optional.empty();
        }
    }

    /*
     * Returns a collator key from Spark context local properties
     * @param localProps Spark context's local properties
     * @return key or empty if no collator defined
     */
    public static Optional<CollatorKey> getCollatorKey(Properties localProps) {
        Objects.requireNonNull(localProps);

        // Same rules as the map overload, read from Spark local properties, which is where
        // setCollatorKey writes them.
        if (localProps.containsKey(PROP_COLLATOR_LOCALE)) {
            final ULocale locale = new ULocale(localProps.getProperty(PROP_COLLATOR_LOCALE));
            final int strength = parseIntOrDefault(localProps.getProperty(PROP_COLLATOR_STRENGTH), CollatorKey.UNSPECIFIED);
            final int decomposition = parseIntOrDefault(localProps.getProperty(PROP_COLLATOR_DECOMPOSITION), CollatorKey.UNSPECIFIED);

            return Optional.of(new CollatorKey(locale, strength, decomposition));

        } else {
            return Optional.empty();
        }
    }

    /*
     * Returns a collator scope from Spark context local properties
     * @param localProps Spark context's local properties
     * @return scope
     */
    public static CollatorScope getCollatorScope(Properties localProps) {
        Objects.requireNonNull(localProps);

        // A missing property yields null, which fromString maps to the empty scope.
        final String scopeStr = localProps.getProperty(PROP_COLLATOR_SCOPE);
        return CollatorScope.fromString(scopeStr);
    }

    /**
     * Writes the key as three local properties so that getCollatorKey(Properties) can rebuild it;
     * the locale round-trips through its string form.
     */
    static void setCollatorKey(SparkContext sparkContext, CollatorKey key) {
        Objects.requireNonNull(sparkContext);
        Objects.requireNonNull(key);

        sparkContext.setLocalProperty(PROP_COLLATOR_LOCALE, key.getLocale().toString());
        sparkContext.setLocalProperty(PROP_COLLATOR_STRENGTH, Integer.toString(key.getStrength()));
        sparkContext.setLocalProperty(PROP_COLLATOR_DECOMPOSITION, Integer.toString(key.getDecomposition()));

    }

    static void setCollatorScope(SparkContext sparkContext, CollatorScope scope) {
        Objects.requireNonNull(sparkContext);
        Objects.requireNonNull(scope);

        sparkContext.setLocalProperty(PROP_COLLATOR_SCOPE, scope.toString());
    }

    /**
     * Setting a local property to null removes it, so afterwards getCollatorKey(Properties)
     * returns empty.
     */
    static void clearCollatorProperties(SparkContext sparkContext) {
        Objects.requireNonNull(sparkContext);

        sparkContext.setLocalProperty(PROP_COLLATOR_LOCALE, null);
        sparkContext.setLocalProperty(PROP_COLLATOR_STRENGTH, null);
        sparkContext.setLocalProperty(PROP_COLLATOR_DECOMPOSITION, null);
        sparkContext.setLocalProperty(PROP_COLLATOR_SCOPE, null);
    }

    /*
     * Convenience method that loads the collation manager from the Spark env
     * of the current thread.
     * @throws FlintRuntimeException if no instance could be found
     */
    public static CollationManager getCollationManager() {
        return getCollationManager(SparkEnv.get());
    }

    /**
     * Throws rather than returning empty so callers never proceed with a missing collation
     * component.
     */
    static CollationManager getCollationManager(SparkEnv env) {
        final Optional<CollationManagerLifeCycle> lifecycle = SparkEnvComponent.get(env, CollationManagerLifeCycle.class);

        if (lifecycle.isPresent()) {
            return lifecycle.get().getCollationManager();
        } else {
            throw new FlintRuntimeException(
                    "A required Spark component, com.ibm.ba.flint.server.collation.CollationManagerLifecycle, was not found. This may indicate a product configuration error. Check the logs for components that failed to initialize.");
        }
    }

    /*
     * Wraps code 'r' so that it runs with a collator that matches the provided key.
     * If no key is provided, 'r' runs without collation.
     * @param r code to call
     * @param collatorKey collator key
     * @param collatorScope collator scope, empty scope if absent
     * @param sparkContext Spark context
     * @return a function that calls 'r' with the collator
     */
    public static <E extends Throwable> XRunnable<E> runWithCollation(
            XRunnable<E> r, Optional<CollatorKey> collatorKey, Optional<CollatorScope> collatorScope,
            SparkContext sparkContext) {

        return callWithCollation(r.toXFunction0(), collatorKey, collatorScope, sparkContext).toXRunnable();
    }

    /*
     * Wraps code 'r' so that it runs with a collator that matches the provided key.
     * If no key is provided, 'r' runs without collation.
     * @param r code to call
     * @param collatorKey collator key
     * @param collatorScope collator scope, empty scope if absent
     * @param env Spark env
     * @return a function that calls 'r' with the collator
     */
    public static <E extends Throwable> XRunnable<E> runWithCollation(
            XRunnable<E> r, Optional<CollatorKey> collatorKey, Optional<CollatorScope> collatorScope, SparkEnv env) {

        return callWithCollation(r.toXFunction0(), collatorKey, collatorScope, env).toXRunnable();
    }

    /*
     * Wraps code 'f' so that it runs with a collator that matches the provided key.
     * If no key is provided, 'f' itself is returned.
     * @param f code to call
     * @param collatorKey collator key
     * @param collatorScope collator scope, empty scope if absent
     * @param sparkContext Spark context
     * @return a function that calls 'f' with the collator
     */
    public static <R, E extends Throwable> XFunction0<R, E> callWithCollation(
            XFunction0<R, E> f, Optional<CollatorKey> collatorKey, Optional<CollatorScope> collatorScope,
            SparkContext sparkContext) {

        Objects.requireNonNull(f);
        Objects.requireNonNull(collatorKey);
        Objects.requireNonNull(collatorScope);
        Objects.requireNonNull(sparkContext);

        if (collatorKey.isPresent()) {
            // The manager is looked up when the wrapper is built, not when it runs, so a missing
            // component fails here and early.
            final CollationManager collationManager = getCollationManager(sparkContext.env());
            final CollatorKey key = collatorKey.get();
            final CollatorScope scope = collatorScope.orElse(CollatorScope.empty());

            // The context is created lazily on each call of the returned function, not once per
            // wrapper.
            Supplier<CollationContext> contextSupplier = () -> collationManager.createCollationContext(key, scope);

            return callWithCollation(f, contextSupplier, sparkContext);
        } else {
            // With no key, the code runs unwrapped and the current thread context and Spark
            // properties are left as they are.
            return f;
        }
    }

    /*
     * Wraps code 'f' so that it runs with a collator that matches the provided key.
     * If no key is provided, 'f' itself is returned.
     * @param f code to call
     * @param collatorKey collator key
     * @param collatorScope collator scope, empty scope if absent
     * @param env Spark env
     * @return a function that calls 'f' with the collator
     */
    public static <R, E extends Throwable> XFunction0<R, E> callWithCollation(
            XFunction0<R, E> f, Optional<CollatorKey> collatorKey, Optional<CollatorScope> collatorScope,
            SparkEnv env) {

        Objects.requireNonNull(f);
        Objects.requireNonNull(collatorKey);
        Objects.requireNonNull(collatorScope);
        Objects.requireNonNull(env);

        if (collatorKey.isPresent()) {
            final CollationManager collationManager = getCollationManager(env);
            final CollatorKey key = collatorKey.get();
            final CollatorScope scope = collatorScope.orElse(CollatorScope.empty());

            Supplier<CollationContext> contextSupplier = () -> collationManager.createCollationContext(key, scope);

            // Unlike the SparkContext variant, this path only sets the thread-local context and
            // leaves Spark local properties untouched.
            return callWithCollation(f, contextSupplier);
        } else {
            return f;
        }
    }

    /*
     * Wraps code 'f' so that it runs with a collation context loaded from a supplier
     * @param f code to call
     * @param contextSupplier supplier of the collation context
     * @param sparkContext Spark context
     * @return a function that calls 'f' with the provided collation context
     */
    public static <R, E extends Throwable> XFunction0<R, E> callWithCollation(
            XFunction0<R, E> f, Supplier<CollationContext> contextSupplier, SparkContext sparkContext) {

        Objects.requireNonNull(f);
        Objects.requireNonNull(contextSupplier);
        Objects.requireNonNull(sparkContext);

        return () -> doCallWithCollation(f, contextSupplier, sparkContext);
    }

    /**
     * Saves the current thread context first so nested calls restore the outer collation instead
     * of clearing it.
     */
    private static <R, E extends Throwable> R doCallWithCollation(
            XFunction0<R, E> f, Supplier<CollationContext> contextSupplier, SparkContext sparkContext) throws E {
        final CollationContext backupContext = CollationContext.get();
        final CollationContext newContext = contextSupplier.get();

        // The new context is mirrored into Spark local properties so that jobs submitted from this
        // thread carry the same collator.
        setCollatorKey(sparkContext, newContext.getCollatorKey());
        setCollatorScope(sparkContext, newContext.getCollatorScope());

        CollationContext.set(newContext);

        try {
            return f.call();
        } finally {
            // The new context is always released, even when f throws, before the previous state is
            // restored.
            newContext.release();

            // With no outer context, both the thread-local and the Spark properties are cleared so
            // nothing leaks to later work on this thread.
            if (null != backupContext) {
                CollationContext.set(backupContext);

                setCollatorKey(sparkContext, backupContext.getCollatorKey());
                setCollatorScope(sparkContext, backupContext.getCollatorScope());
            } else {
                CollationContext.remove();
                clearCollatorProperties(sparkContext);
            }
        }
    }

    /*
     * Wraps code 'f' so that it runs with a collation context loaded from a supplier
     * @param f code to call
     * @param contextSupplier supplier of the collation context
     * @return a function that calls 'f' with the provided collation context
     */
    public static <R, E extends Throwable> XFunction0<R, E> callWithCollation(
            XFunction0<R, E> f, Supplier<CollationContext> contextSupplier) {

        Objects.requireNonNull(f);
        Objects.requireNonNull(contextSupplier);

        return () -> doCallWithCollation(f, contextSupplier);
    }

    private static <R, E extends Throwable> R doCallWithCollation(
            XFunction0<R, E> f, Supplier<CollationContext> contextSupplier) throws E {
        final CollationContext backupContext = CollationContext.get();
        final CollationContext newContext = contextSupplier.get();

        CollationContext.set(newContext);

        try {
            return f.call();
        } finally {
            newContext.release();

            if (null != backupContext) {
                CollationContext.set(backupContext);
            } else {
                CollationContext.remove();
            }
        }
    }

    /**
     * Null and "" both give the default; any other text must parse as an int.
     */
    private static int parseIntOrDefault(String strValue, int defaultValue) {
        if (StringUtils.isEmpty(strValue)) {
            return defaultValue;
        } else {
            return Integer.parseInt(strValue);
        }
    }

}
