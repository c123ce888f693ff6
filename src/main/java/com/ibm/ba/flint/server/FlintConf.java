/*
 * A mutable string-to-string configuration store kept in one HashMap. Typed getters parse values
 * on each read, and each comes in three forms: nullable, mandatory (NoSuchElementException when
 * absent) and with a default. Setters return this for chaining, and set with a null value removes
 * the key. The prefix methods copy the matching entries into new maps or FlintConf instances, and
 * toSparkConf passes only the spark.* entries to a SparkConf. DEFAULT_ constants are not applied
 * automatically; a getter returns one only when it is given as the default argument.
 */
package com.ibm.ba.flint.server;

import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.util.MapEntries;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;

public class FlintConf {

    /**
     * Every key constant starts with "flint.", so toSparkConf, which takes only "spark." keys,
     * passes none of these on.
     */
    public static final String PROP_HOST = "flint.host";

    public static final String PROP_PORT = "flint.port";
    
    public static final String PROP_KEEP_ALIVE_BY_STDIN = "flint.keepAliveByStdIn";

    public static final String PROP_CLIENT_TIMEOUT = "flint.client.timeout";

    public static final String PROP_SSL_ENABLED = "flint.ssl.enabled";

    public static final String PROP_SSL_PROTOCOL = "flint.ssl.protocol";

    public static final String PROP_SSL_ALLOWED_CIPHERS = "flint.ssl.allowedCiphers";

    public static final String PROP_SSL_REQUIRES_CLIENT_AUTH = "flint.ssl.requiresClientAuth";

    public static final String PROP_SSL_KEYSTORE = "flint.ssl.keyStore";

    public static final String PROP_SSL_KEYSTORE_TYPE = "flint.ssl.keyStoreType";

    public static final String PROP_SSL_KEYSTORE_PASS = "flint.ssl.keyStorePassword";

    public static final String PROP_SSL_KEYMANAGER_TYPE = "flint.ssl.keyManagerType";

    public static final String PROP_SSL_TRUSTSTORE = "flint.ssl.trustStore";

    public static final String PROP_SSL_TRUSTSTORE_TYPE = "flint.ssl.trustStoreType";

    public static final String PROP_SSL_TRUSTSTORE_PASS = "flint.ssl.trustStorePassword";

    public static final String PROP_SSL_TRUSTMANAGER_TYPE = "flint.ssl.trustManagerType";

    public static final String PROP_WORKERS_MIN = "flint.workers.min";

    public static final String PROP_WORKERS_MAX = "flint.workers.max";

    public static final String PROP_SPARK_UI_DISABLED = "flint.spark.ui.disabled";

    public static final String PROP_SPARK_UI_SHOW_REQUESTS = "flint.spark.ui.showRequests";

    public static final String PROP_SPARK_UI_RETAINED_REQUESTS = "flint.spark.ui.retainedRequests";

    public static final String PROP_SPARK_UI_SHOW_DATASETS = "flint.spark.ui.showDatasets";

    public static final String PROP_SPARK_UI_SHOW_QUERIES = "flint.spark.ui.showQueries";

    public static final String PROP_SPARK_UI_RETAINED_QUERIES = "flint.spark.ui.retainedQueries";

    public static final String PROP_SPARK_UI_SHOW_RESULTS = "flint.spark.ui.showResults";

    public static final String PROP_SPARK_UI_SHOW_SQL_TESTER = "flint.spark.ui.showSqlTester";

    public static final String PROP_SPARK_UI_SHOW_LOGS = "flint.spark.ui.showLogs";

    public static final String PROP_SPARK_UI_RETAINED_LOGS = "flint.spark.ui.retainedLogs";

    public static final String PROP_SPARK_HTTPS_ENABLED = "flint.spark.https.enabled";

    public static final String PROP_SCRATCH_DIR = "flint.scratch.dir";

    public static final String PROP_WAREHOUSE_DIR = "flint.warehouse.dir";

    public static final String PROP_BUFFERS_DIR = "flint.buffers.dir";

    public static final String PROP_METRICS_CONF = "flint.metrics.conf";

    public static final String PROP_METRICS_NAMESPACE = "flint.metrics.namespace";

    public static final String PROP_DATASET_ANALYSIS_SIZE_IN_BYTES_FROM_SAMPLE = "flint.dataset.analysis.sizeInBytesFromSample";

    public static final String PROP_DATASET_ANALYSIS_INCLUDE_ROW_COUNT = "flint.dataset.analysis.includeRowCount";

    public static final String PROP_RESULT_CACHE_STRATEGY = "flint.result.cache.strategy";

    public static final String PROP_RESULT_CACHE_PERSIST_STORAGE_LEVEL = "flint.result.cache.persist.storageLevel";

    public static final String PROP_RESULT_CACHE_SERIALIZE_STORAGE_DIR = "flint.result.cache.serialize.storage.dir";

    public static final String PROP_RESULT_CACHE_SERIALIZE_FORMAT = "flint.result.cache.serialize.format";

    public static final String PROP_RESULT_CACHE_SERIALIZE_ENCRYPTED = "flint.result.cache.serialize.encrypted";

    public static final String PROP_RESULT_CACHE_SERIALIZE_CRYPTO_PROVIDER = "flint.result.cache.serialize.cryptoProvider";

    public static final String PROP_DATASETS_CACHE_LIMIT = "flint.datasets.cache.limit";

    public static final String PROP_RESULT_CACHE_MAX_KEEP_ALIVE_SECONDS = "flint.result.cache.maxKeepAliveSeconds";

    public static final String PROP_RESULT_CACHE_MIN_KEEP_ALIVE_SECONDS = "flint.result.cache.minKeepAliveSeconds";

    public static final String PROP_RESULT_CACHE_MAX_ENTRIES = "flint.result.cache.maxEntries";

    public static final String PROP_RESULT_CACHE_MAX_DISK_SIZE_MB = "flint.result.cache.maxDiskSizeMb";

    public static final String PROP_COLLATION_STORE_MAINTENANCE_INTERVAL_SECONDS = "flint.collation.store.maintenanceIntervalSeconds";

    public static final String PROP_COLLATION_STORE_IDLE_SECONDS = "flint.collation.store.idleSeconds";

    public static final String PROP_COLLATION_STORE_MAX_COUNT = "flint.collation.store.maxCount";

    public static final String PROP_COLLATION_STORE_MAX_DISK_SIZE_MB = "flint.collation.store.maxDiskSizeMb";

    /**
     * DEFAULT_RESULT_CACHE_PERSIST_STORAGE_LEVEL is held as the enum constant's name string, which
     * fits the String getters, while DEFAULT_RESULT_CACHE_SERIALIZE_FORMAT is the enum value
     * itself, which fits getEnum.
     */
    public static final String DEFAULT_HOST = "localhost";

    public static final int DEFAULT_PORT = 58008;

    public static final boolean DEFAULT_SSL_ENABLED = false;

    public static final boolean DEFAULT_SSL_REQUIRES_CLIENT_AUTH = false;

    public static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";

    public static final int DEFAULT_CLIENT_TIMEOUT = Integer.MAX_VALUE;

    public static final int DEFAULT_WORKERS_MIN = 5;

    public static final int DEFAULT_WORKERS_MAX = Integer.MAX_VALUE;

    public static final boolean DEFAULT_SPARK_UI_DISABLED = false;

    public static final boolean DEFAULT_SPARK_UI_SHOW_REQUESTS = true;

    public static final int DEFAULT_SPARK_UI_RETAINED_REQUESTS = 100;

    public static final boolean DEFAULT_SPARK_UI_SHOW_DATASETS = true;

    public static final boolean DEFAULT_SPARK_UI_SHOW_LOGS = true;
    
    public static final int DEFAULT_SPARK_UI_RETAINED_LOGS = 500;

    public static final boolean DEFAULT_SPARK_UI_SHOW_QUERIES = true;

    public static final int DEFAULT_SPARK_UI_RETAINED_QUERIES = 100;

    public static final boolean DEFAULT_SPARK_UI_SHOW_RESULTS = true;

    public static final boolean DEFAULT_SPARK_UI_SHOW_SQL_TESTER = true;

    public static final boolean DEFAULT_SPARK_HTTPS_ENABLED = false;

    public static final boolean DEFAULT_DATASET_ANALYSIS_SIZE_IN_BYTES_FROM_SAMPLE = false;

    public static final boolean DEFAULT_DATASET_ANALYSIS_INCLUDE_ROW_COUNT = false;

    public static final String DEFAULT_RESULT_CACHE_PERSIST_STORAGE_LEVEL = CacheLevel.DISK_ONLY.name();

    public static final boolean DEFAULT_RESULT_CACHE_SERIALIZE_ENCRYPTED = false;

    public static final SerializationFormat DEFAULT_RESULT_CACHE_SERIALIZE_FORMAT = SerializationFormat.AVRO;

    public static final int DEFAULT_DATASETS_CACHE_LIMIT = -1;

    public static final int DEFAULT_RESULT_CACHE_MAX_KEEP_ALIVE_SECONDS = 43200; // 12h

    public static final int DEFAULT_RESULT_CACHE_MIN_KEEP_ALIVE_SECONDS = 1800; // 30m

    public static final int DEFAULT_RESULT_CACHE_MAX_ENTRIES = 2000;

    public static final int DEFAULT_RESULT_CACHE_MAX_DISK_SIZE_MB = 2048; // 2GB

    public static final int DEFAULT_COLLATION_STORE_MAINTENANCE_INTERVAL_SECONDS = 10;

    public static final int DEFAULT_COLLATION_STORE_IDLE_SECONDS = 7200; // 2h

    public static final int DEFAULT_COLLATION_STORE_MAX_COUNT = 200;

    public static final int DEFAULT_COLLATION_STORE_MAX_DISK_SIZE_MB = 4096; // 4GB

    /**
     * This map is the only state. It is not synchronized and has no key order, so propertyNames
     * and toString list keys in no fixed order.
     */
    private final Map<String, String> configMap = new HashMap<>();

    public FlintConf() {
    }

    /**
     * Entries are copied, so later changes to the given map do not show here. A null map makes
     * putAll throw NullPointerException.
     */
    public FlintConf(Map<String, String> initialProps) {
        setAll(initialProps);
    }

    /**
     * Keys and values pass through String.valueOf, so non-string Properties entries are stored as
     * their string form.
     */
    public FlintConf(Properties initialProps) {
        setAll(initialProps);
    }

    /**
     * This is a read-only view over the live keys, so keys set later appear in it, but it cannot
     * be used to remove keys.
     */
    public Set<String> propertyNames() {
        return Collections.unmodifiableSet(configMap.keySet());
    }

    public boolean contains(String name) {
        return configMap.containsKey(name);
    }

    /**
     * This returns an independent copy, and changing it does not affect this configuration.
     */
    public Map<String, String> toMap() {
        return new HashMap<>(configMap);
    }

    /**
     * The stream reads the live map and is lazy. Changing this configuration before the stream is
     * consumed makes HashMap's fail-fast iterator throw ConcurrentModificationException.
     */
    public Stream<Map.Entry<String, String>> toEntryStream() {
        return configMap.entrySet().stream();
    }

    /**
     * The match is a case-sensitive startsWith, and an empty prefix matches every key.
     */
    public Stream<Map.Entry<String, String>> toEntryStreamWithPrefix(String prefix) {
        return toEntryStream().filter(MapEntries.keyPredicate(k -> k.startsWith(prefix)));
    }

    public Map<String, String> toMapWithPrefix(String prefix) {
        return toEntryStreamWithPrefix(prefix).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Matching keys keep their prefix: withPrefix("flint.ssl.") holds "flint.ssl.enabled", not
     * "enabled".
     */
    public FlintConf withPrefix(String prefix) {
        return new FlintConf(toMapWithPrefix(prefix));
    }

    public String get(String name) {
        return configMap.get(name);
    }

    /**
     * Only this variant puts a descriptive message in the exception. The typed mandatory getters
     * use the bare property name as the message.
     */
    public String getMandatory(String name) {
        String value = get(name);
        if (null == value) {
            throw new NoSuchElementException("Missing mandatory configuration property: " + name);
        }
        return value;
    }

    public String getWithDefault(String name, String defaultValue) {
        String value = get(name);
        if (null == value) {
            return defaultValue;
        }
        return value;
    }

    public Boolean getBoolean(String name) {
        String value = get(name);
        if (null == value) {
            return null;
        }
        // parseBoolean is true only for "true" in any letter case. A value such as "yes" or "1"
        // reads as false and does not fail.
        return Boolean.parseBoolean(value);
    }

    public boolean getBooleanMandatory(String name) {
        String value = get(name);
        if (null == value) {
            throw new NoSuchElementException(name);
        }
        return Boolean.parseBoolean(value);
    }

    public boolean getBooleanWithDefault(String name, boolean defaultValue) {
        String value = get(name);
        if (null == value) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public Integer getInteger(String name) {
        String value = get(name);
        if (null == value) {
            return null;
        }
        // The numeric getters throw NumberFormatException for text that does not parse, including
        // an empty string, which is not treated as absent here. For example, "3000000000" fails
        // getInteger but parses with getLong.
        return Integer.parseInt(value);
    }

    public int getIntMandatory(String name) {
        String value = get(name);
        if (null == value) {
            throw new NoSuchElementException(name);
        }
        return Integer.parseInt(value);
    }

    public int getIntWithDefault(String name, int defaultValue) {
        String value = get(name);
        if (null == value) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    public Long getLong(String name) {
        String value = get(name);
        if (null == value) {
            return null;
        }
        return Long.parseLong(value);
    }

    public long getLongMandatory(String name) {
        String value = get(name);
        if (null == value) {
            throw new NoSuchElementException(name);
        }
        return Long.parseLong(value);
    }

    public long getLongWithDefault(String name, long defaultValue) {
        String value = get(name);
        if (null == value) {
            return defaultValue;
        }
        return Long.parseLong(value);
    }

    public Double getDouble(String name) {
        String value = get(name);
        if (null == value) {
            return null;
        }
        return Double.parseDouble(value);
    }

    public double getDoubleMandatory(String name) {
        String value = get(name);
        if (null == value) {
            throw new NoSuchElementException(name);
        }
        return Double.parseDouble(value);
    }

    public double getDoubleWithDefault(String name, double defaultValue) {
        String value = get(name);
        if (null == value) {
            return defaultValue;
        }
        return Double.parseDouble(value);
    }

    /**
     * Unlike the other getters, both a missing key and an empty string return the default.
     */
    public String[] getStringArray(String name, String[] defaultValue) {
        String value = get(name);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        // The pattern swallows spaces around commas and runs of commas, so "a , b,,c" gives ["a",
        // "b", "c"]. Trailing empty parts are dropped, but a leading comma yields an empty first
        // element, and spaces at the very start or end of the string are kept.
        return value.split("\\s*(,\\s*)+");
    }

    public <T extends Enum<T>> T getEnum(String name, Class<T> enumType, T defaultValue) {
        String value = get(name);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        // Enum.valueOf needs the exact, case-sensitive constant name, so "disk_only" would not
        // match CacheLevel.DISK_ONLY. An unknown name throws IllegalArgumentException rather than
        // returning the default.
        return Enum.valueOf(enumType, value);
    }

    public FlintConf set(String name, String value) {
        if (null == value) {
            configMap.remove(name);
        } else {
            configMap.put(name, value);
        }
        return this;
    }

    /**
     * The value is stored through toString, so an Integer 58008 is stored as "58008" and
     * getInteger can read it back.
     */
    public FlintConf set(String name, Object value) {
        if (null == value) {
            configMap.remove(name);
        } else {
            configMap.put(name, value.toString());
        }
        return this;
    }

    /**
     * Values are copied as given, without the step in set that removes the key for a null value.
     */
    public FlintConf setAll(Map<String, String> map) {
        configMap.putAll(map);
        return this;
    }

    public FlintConf setAll(Properties props) {
        // Each entry goes through set one at a time, so a key that already exists is overwritten.
        props.entrySet().stream().map(MapEntries.keyValueMapper(String::valueOf, String::valueOf))
                .forEach(e -> set(e.getKey(), e.getValue()));
        return this;
    }

    /**
     * Entries from the other configuration replace values under the same keys, and the other
     * configuration is not changed.
     */
    public FlintConf setAll(FlintConf conf) {
        configMap.putAll(conf.configMap);
        return this;
    }

    /**
     * An existing value, even an empty string, is kept. The given value is added only when the key
     * is absent.
     */
    public FlintConf setIfMissing(String name, String value) {
        configMap.putIfAbsent(name, value);
        return this;
    }

    public FlintConf replaceValues(ValueTransformer transformer) {
        // The transformer sees only values, never keys, and its result replaces each value in
        // place.
        configMap.replaceAll((key, value) -> transformer.transform(value));
        return this;
    }

    public FlintConf remove(String name) {
        configMap.remove(name);
        return this;
    }

    public FlintConf clear() {
        configMap.clear();
        return this;
    }

    public SparkConf toSparkConf() {
        // The true argument makes SparkConf also load spark.* Java system properties. Because
        // entries are then added with setIfMissing, a system property wins over an entry here with
        // the same key: with -Dspark.master=local set and "spark.master"="yarn" stored here, the
        // result keeps local.
        SparkConf sparkConf = new SparkConf(true);
        toEntryStreamWithPrefix("spark.")
                .forEach(e -> sparkConf.setIfMissing(e.getKey(), e.getValue()));
        return sparkConf;
    }

    @Override
    public String toString() {
        return configMap.toString();
    }

    /**
     * Maps one stored value to its replacement for replaceValues.
     */
    @FunctionalInterface
    interface ValueTransformer {
        String transform(String value);
    }

}
