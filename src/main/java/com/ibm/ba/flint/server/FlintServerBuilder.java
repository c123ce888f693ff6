/*
 * Collects server settings into one FlintConf and turns them into a FlintServer: a Thrift
 * listening socket (plain or SSL), a prefixed copy of the settings, and a SparkConf derived from
 * them. The constructor seeds the settings from a bundled defaults resource and then from "flint."
 * system properties; each fluent setter validates its argument and writes one or more keys, so the
 * last write to a key wins. build() then derives the SparkConf, fills in missing storage
 * directories with fresh temp directories, reconciles the worker bounds and binds the socket, in
 * that order.
 */
package com.ibm.ba.flint.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class FlintServerBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(FlintServerBuilder.class);
    
    /**
     * Single mutable store shared by every setter and by build(); build() also writes into it
     * (temp directories, lowered worker minimum), so a second build() reuses the directories
     * created by the first.
     */
    private final FlintConf flintConf = new FlintConf();
    
    /**
     * Joins with commas and no spaces, e.g. {"A","B","C"} gives "A,B,C"; a null or empty array
     * gives null rather than an empty string.
     */
    private static String formatCommaDelimList(String[] values) {
        if (null == values || values.length == 0) {
            return null;
        }
        
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                result.append(',');
            }
            result.append(values[i]);
        }
        
        return result.toString();
    }
    
    /**
     * Wraps the lookup failure in TTransportException so build() reports an unresolvable host
     * through the same checked exception as a bind failure.
     */
    private static InetAddress resolveInetAddress(String host) throws TTransportException {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            throw new TTransportException("Unknown host: " + host, ex);
        }
    }
    
    /**
     * Defaults are loaded here, before any setter runs, so values passed to setters override both
     * the bundled defaults and "flint." system properties.
     */
    public FlintServerBuilder() {
        initDefaults();
    }
    
    /**
     * Copies the given settings over the current ones via setAll rather than replacing the store,
     * so keys absent from theConf keep their earlier values.
     */
    public FlintServerBuilder setFlintConf(FlintConf theConf) {
        if (null == theConf) {
            throw new IllegalArgumentException("configuration must be non-null");
        }
        
        flintConf.setAll(theConf);
        return this;
    }
    
    /**
     * Every Spark entry is stored under its own Spark key, overwriting any earlier value for that
     * key; a null theSparkConf fails at getAll().
     */
    public FlintServerBuilder setSparkConf(SparkConf theSparkConf) {
        for (Tuple2<String, String> t : theSparkConf.getAll()) {
            flintConf.set(t._1(), t._2());
        }

        return this;
    }
    
    public FlintServerBuilder setHost(String theHost) {
        if (null == theHost || theHost.isEmpty()) {
            throw new IllegalArgumentException("host must be non-null and non-empty");
        }
        
        flintConf.set(FlintConf.PROP_HOST, theHost);
        return this;
    }
    
    /**
     * Port 0 passes the check; for a plain socket it asks the OS for a free port.
     */
    public FlintServerBuilder setPort(int thePort) {
        if (thePort < 0 || thePort > 65535) {
            throw new IllegalArgumentException("port must be >= 0 and <= 65535");
        }

        flintConf.set(FlintConf.PROP_PORT, thePort);
        return this;
    }
    
    public FlintServerBuilder setClientTimeout(int theClientTimeout) {
        if (theClientTimeout < 0) {
            throw new IllegalArgumentException("clientTimeout must be >= 0");
        }

        flintConf.set(FlintConf.PROP_CLIENT_TIMEOUT, theClientTimeout);
        return this;
    }
    
    public FlintServerBuilder setSSLEnabled(boolean isEnabled) {
        flintConf.set(FlintConf.PROP_SSL_ENABLED, isEnabled);
        return this;
    }
    
    public FlintServerBuilder setSSLProtocol(String protocol) {
        flintConf.set(FlintConf.PROP_SSL_PROTOCOL, protocol);
        return this;
    }
    
    public FlintServerBuilder setSSLAllowedCiphers(String ciphers) {
        flintConf.set(FlintConf.PROP_SSL_ALLOWED_CIPHERS, ciphers);
        return this;
    }
    
    /**
     * Array form of the cipher setter; the array is stored as one comma-joined string, the same
     * form the String overload takes.
     */
    public FlintServerBuilder setSSLAllowedCiphers(String[] ciphers) {
        flintConf.set(FlintConf.PROP_SSL_ALLOWED_CIPHERS, formatCommaDelimList(ciphers));
        return this;
    }
    
    public FlintServerBuilder setSSLRequiresClientAuth(boolean isRequired) {
        flintConf.set(FlintConf.PROP_SSL_REQUIRES_CLIENT_AUTH, isRequired);
        return this;
    }

    /**
     * All four key store values are written together, so passing null for one still writes that
     * key.
     */
    public FlintServerBuilder setSSLKeyStore(String keyStore, String keyPass, String keyManagerType, String keyStoreType) {
        flintConf.set(FlintConf.PROP_SSL_KEYSTORE, keyStore);
        flintConf.set(FlintConf.PROP_SSL_KEYSTORE_PASS, keyPass);
        flintConf.set(FlintConf.PROP_SSL_KEYMANAGER_TYPE, keyManagerType);
        flintConf.set(FlintConf.PROP_SSL_KEYSTORE_TYPE, keyStoreType);
        return this;
    }

    public FlintServerBuilder setSSLTrustStore(String trustStore, String trustPass, String trustManagerType, String trustStoreType) {
        flintConf.set(FlintConf.PROP_SSL_TRUSTSTORE, trustStore);
        flintConf.set(FlintConf.PROP_SSL_TRUSTSTORE_PASS, trustPass);
        flintConf.set(FlintConf.PROP_SSL_TRUSTMANAGER_TYPE, trustManagerType);
        flintConf.set(FlintConf.PROP_SSL_TRUSTSTORE_TYPE, trustStoreType);
        return this;
    }
    
    public FlintServerBuilder setSparkUIDisabled(boolean isDisabled) {
        flintConf.set(FlintConf.PROP_SPARK_UI_DISABLED, isDisabled);
        return this;
    }

    public FlintServerBuilder setSparkHttps(boolean isEnabled) {
        flintConf.set(FlintConf.PROP_SPARK_HTTPS_ENABLED, isEnabled);
        return this;
    }

    public FlintServerBuilder setMetricsConfFile(String theMetricsConfFile) {
        flintConf.set(FlintConf.PROP_METRICS_CONF, theMetricsConfFile);
        return this;
    }
    
    public FlintServerBuilder setMetricsNamespace(String theMetricsNamespace) {
        flintConf.set(FlintConf.PROP_METRICS_NAMESPACE, theMetricsNamespace);
        return this;
    }
    
    public FlintServerBuilder setMinWorkers(int theMinWorkers) {
        if (theMinWorkers < 0) {
            throw new IllegalArgumentException("minWorkers must be >= 0");
        }
        
        flintConf.set(FlintConf.PROP_WORKERS_MIN, theMinWorkers);
        return this;
    }
    
    /**
     * The minimum is at least 1 while setMinWorkers allows 0; the two are not compared here, only
     * in build() by adjustWorkersMin.
     */
    public FlintServerBuilder setMaxWorkers(int theMaxWorkers) {
        if (theMaxWorkers < 1) {
            throw new IllegalArgumentException("maxWorkers must be >= 1");
        }
        
        flintConf.set(FlintConf.PROP_WORKERS_MAX, theMaxWorkers);
        return this;
    }
    
    public FlintServerBuilder setScratchDir(String theScratchDir) {
        flintConf.set(FlintConf.PROP_SCRATCH_DIR, theScratchDir);
        return this;
    }
    
    public FlintServerBuilder setWarehouseDir(String theWarehouseDir) {
        flintConf.set(FlintConf.PROP_WAREHOUSE_DIR, theWarehouseDir);
        return this;
    }
    
    public FlintServerBuilder setBuffersDir(String theBuffersDir) {
        flintConf.set(FlintConf.PROP_BUFFERS_DIR, theBuffersDir);
        return this;
    }
    
    public FlintServerBuilder setResultCacheStorageDir(String theResultCacheStorageDir) {
        flintConf.set(FlintConf.PROP_RESULT_CACHE_SERIALIZE_STORAGE_DIR, theResultCacheStorageDir);
        return this;
    }
    
    public FlintServerBuilder setKeepAliveByStdIn(boolean isKeepAliveByStdIn) {
        flintConf.set(FlintConf.PROP_KEEP_ALIVE_BY_STDIN, isKeepAliveByStdIn);
        return this;
    }

    /**
     * resolveSparkConf must run first because ensureBuffersDirSet reads spark.master from its
     * result, and the directory and worker fixes must precede the argument list, where
     * createServerTransport binds the socket before the settings are copied with the "flint."
     * prefix.
     */
    public FlintServer build() throws TTransportException {
        SparkConf sparkConf = resolveSparkConf();
        ensureBuffersDirSet(sparkConf);
        ensureResultCacheStorageDirSet();
        adjustWorkersMin();
        
        return new FlintServer(
            createServerTransport(),
            flintConf.withPrefix("flint."),
            sparkConf
        );
    }

    /**
     * Order sets precedence: resource values are applied first and any "flint."-prefixed JVM
     * system property then overwrites the same key. A load IOException is only logged, so
     * construction continues with system properties alone.
     */
    private void initDefaults() {
        try (InputStream in = FlintServerBuilder.class.getResourceAsStream("/flint-defaults.properties")) {
            Properties props = new Properties();
            props.load(in);
            flintConf.setAll(props);
        } catch (IOException ex) {
            LOGGER.error("Failed to load resource: flint-defaults.properties", ex);
        }
        
        // flint options can be overridden via system properties
        for (String prop : System.getProperties().stringPropertyNames()) {
            // Only keys starting with "flint." are taken; other system properties are ignored.
            if (prop.startsWith("flint.")) {
                flintConf.set(prop, System.getProperty(prop));
            }
        }
    }
    
    /**
     * Reads host, port, SSL flag and client timeout with FlintConf defaults for any unset key,
     * resolves the host, then creates either an SSL server socket from createSSLTransportParams or
     * a plain TServerSocket bound to the same address and port.
     */
    private TServerTransport createServerTransport() throws TTransportException {
        String host = flintConf.getWithDefault(FlintConf.PROP_HOST, FlintConf.DEFAULT_HOST);
        int port = flintConf.getIntWithDefault(FlintConf.PROP_PORT, FlintConf.DEFAULT_PORT);
        boolean sslEnabled = flintConf.getBooleanWithDefault(FlintConf.PROP_SSL_ENABLED, FlintConf.DEFAULT_SSL_ENABLED);
        int clientTimeout = flintConf.getIntWithDefault(FlintConf.PROP_CLIENT_TIMEOUT, FlintConf.DEFAULT_CLIENT_TIMEOUT);
        LOGGER.warn("Creating server transport [host={}, port={}, sslEnabled={}, clientTimeout={}]", host, port, sslEnabled, clientTimeout);
        
        // Host resolution happens before either branch, so an unknown host fails with
        // TTransportException before any socket is opened.
        InetAddress ifAddr = resolveInetAddress(host);
        if (sslEnabled) {
            return TSSLTransportFactory.getServerSocket(port, clientTimeout, ifAddr, createSSLTransportParams());
        } else {
            return new TServerSocket(new TServerSocket.ServerSocketTransportArgs().bindAddr(new InetSocketAddress(ifAddr, port)).clientTimeout(clientTimeout));
        }
    }
    
    /**
     * Protocol falls back to the default and the cipher list to null when unset; key store and
     * trust store are attached only when their path is non-empty, and the client-auth flag is
     * applied in every case.
     */
    private TSSLTransportFactory.TSSLTransportParameters createSSLTransportParams() {
        TSSLTransportFactory.TSSLTransportParameters sslParams = new TSSLTransportFactory.TSSLTransportParameters(
            flintConf.getWithDefault(FlintConf.PROP_SSL_PROTOCOL, FlintConf.DEFAULT_SSL_PROTOCOL),
            flintConf.getStringArray(FlintConf.PROP_SSL_ALLOWED_CIPHERS, null)
        );

        String keyStore = flintConf.get(FlintConf.PROP_SSL_KEYSTORE);
        String trustStore = flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE);
        
        // The store type, password and manager type are read without defaults here, so an unset
        // one reaches setKeyStore as whatever get returns for a missing key.
        if (StringUtils.isNoneEmpty(keyStore)) {
            String keyStoreType = flintConf.get(FlintConf.PROP_SSL_KEYSTORE_TYPE);
            String keyPass = flintConf.get(FlintConf.PROP_SSL_KEYSTORE_PASS);
            String keyManagerType = flintConf.get(FlintConf.PROP_SSL_KEYMANAGER_TYPE);
            sslParams.setKeyStore(keyStore, keyPass, keyManagerType, keyStoreType);
        }
        
        if (StringUtils.isNoneEmpty(trustStore)) {
            String trustStoreType = flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE_TYPE);
            String trustPass = flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE_PASS);
            String trustManagerType = flintConf.get(FlintConf.PROP_SSL_TRUSTMANAGER_TYPE);
            sslParams.setTrustStore(trustStore, trustPass, trustManagerType, trustStoreType);
        }
        
        sslParams.requireClientAuth(flintConf.getBooleanWithDefault(FlintConf.PROP_SSL_REQUIRES_CLIENT_AUTH, FlintConf.DEFAULT_SSL_REQUIRES_CLIENT_AUTH));
        return sslParams;
    }

    /**
     * Builds the SparkConf from the settings, then layers server-specific values. Keys written
     * with setIfMissing keep any value the caller supplied under the Spark key, while keys written
     * with set (legacy rebase modes, local and warehouse dirs, UI switches, ssl.enabled) always
     * replace it.
     */
    private SparkConf resolveSparkConf() {
        SparkConf sparkConf = flintConf.toSparkConf();

        // app name
        if (!sparkConf.contains("spark.app.name")) {
            sparkConf.setAppName("FlintServer");
        }

        // master
        int parallelism = Runtime.getRuntime().availableProcessors();
        if (!sparkConf.contains("spark.master")) {
            sparkConf.setMaster("local[" + parallelism + "]");
        }
        
        // legacy date-time options
        sparkConf.set("spark.sql.legacy.parquet.datetimeRebaseModeInRead", "LEGACY");
        sparkConf.set("spark.sql.legacy.parquet.int96RebaseModeInRead", "LEGACY");
        sparkConf.set("spark.sql.legacy.parquet.int96RebaseModeInWrite", "LEGACY");
        
        // shuffle partitions: half the processors, clamped to [2, 16]
        int numShufflePartitions = Math.max(2, Math.min(16, Math.max(1, parallelism / 2)));
        sparkConf.setIfMissing("spark.sql.shuffle.partitions", Integer.toString(numShufflePartitions));

        // scratch dir
        if (flintConf.contains(FlintConf.PROP_SCRATCH_DIR)) {
            sparkConf.set("spark.local.dir", flintConf.get(FlintConf.PROP_SCRATCH_DIR));
        }

        // warehouse dir
        if (flintConf.contains(FlintConf.PROP_WAREHOUSE_DIR)) {
            sparkConf.set("spark.sql.warehouse.dir", flintConf.get(FlintConf.PROP_WAREHOUSE_DIR));
        }

        // disable spark UI
        if (flintConf.getBooleanWithDefault(FlintConf.PROP_SPARK_UI_DISABLED, FlintConf.DEFAULT_SPARK_UI_DISABLED)) {
            // Turning the UI off and zeroing every retained-history count keeps the driver from
            // holding job, stage, task and execution records for a UI that cannot show them.
            sparkConf.set("spark.ui.enabled", Boolean.FALSE.toString());
            
            // optimize for low overhead
            sparkConf.set("spark.ui.retainedJobs", "0");
            sparkConf.set("spark.ui.retainedStages", "0");
            sparkConf.set("spark.ui.retainedTasks", "0");
            sparkConf.set("spark.ui.retainedDeadExecutors", "0");
            sparkConf.set("spark.worker.ui.retainedExecutors", "0");
            sparkConf.set("spark.worker.ui.retainedDrivers", "0");
            sparkConf.set("spark.sql.ui.retainedExecutions", "0");
            sparkConf.set("spark.streaming.ui.retainedBatches", "0");
        }

        // metrics
        sparkConf.setIfMissing("spark.metrics.namespace", flintConf.getWithDefault(FlintConf.PROP_METRICS_NAMESPACE, getDefaultMetricsNamespace()));
        if (flintConf.contains(FlintConf.PROP_METRICS_CONF)) {
            sparkConf.set("spark.metrics.conf", flintConf.get(FlintConf.PROP_METRICS_CONF));
        }

        // HTTPS
        if (flintConf.getBooleanWithDefault(FlintConf.PROP_SSL_ENABLED, FlintConf.DEFAULT_SSL_ENABLED)
            && flintConf.getBooleanWithDefault(FlintConf.PROP_SPARK_HTTPS_ENABLED, FlintConf.DEFAULT_SPARK_HTTPS_ENABLED)) {
            sparkConf.set("spark.ssl.enabled", "true");
            
            sparkConf.setIfMissing("spark.ssl.protocol", flintConf.getWithDefault(FlintConf.PROP_SSL_PROTOCOL, FlintConf.DEFAULT_SSL_PROTOCOL));
            
            // Each SSL value is copied only when its Flint key is present, and only into Spark
            // keys not already set, so explicit spark.ssl.* entries win.
            if (flintConf.contains(FlintConf.PROP_SSL_ALLOWED_CIPHERS)) {
                sparkConf.setIfMissing("spark.ssl.enabledAlgorithms", flintConf.get(FlintConf.PROP_SSL_ALLOWED_CIPHERS));
            }
            
            if (flintConf.contains(FlintConf.PROP_SSL_REQUIRES_CLIENT_AUTH)) {
                sparkConf.setIfMissing("spark.ssl.needClientAuth", flintConf.get(FlintConf.PROP_SSL_REQUIRES_CLIENT_AUTH));
            }
            
            if (flintConf.contains(FlintConf.PROP_SSL_KEYSTORE)) {
                sparkConf.setIfMissing("spark.ssl.keyStore", flintConf.get(FlintConf.PROP_SSL_KEYSTORE));
            }
            if (flintConf.contains(FlintConf.PROP_SSL_KEYSTORE_PASS)) {
                sparkConf.setIfMissing("spark.ssl.keyStorePassword", flintConf.get(FlintConf.PROP_SSL_KEYSTORE_PASS));
            }
            if (flintConf.contains(FlintConf.PROP_SSL_KEYSTORE_TYPE)) {
                sparkConf.setIfMissing("spark.ssl.keyStoreType", flintConf.get(FlintConf.PROP_SSL_KEYSTORE_TYPE));
            }
            
            if (flintConf.contains(FlintConf.PROP_SSL_TRUSTSTORE)) {
                sparkConf.setIfMissing("spark.ssl.trustStore", flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE));
            }
            if (flintConf.contains(FlintConf.PROP_SSL_TRUSTSTORE_PASS)) {
                sparkConf.setIfMissing("spark.ssl.trustStorePassword", flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE_PASS));
            }
            if (flintConf.contains(FlintConf.PROP_SSL_TRUSTSTORE_TYPE)) {
                sparkConf.setIfMissing("spark.ssl.trustStoreType", flintConf.get(FlintConf.PROP_SSL_TRUSTSTORE_TYPE));
            }
        }
        
        return sparkConf;
    }
    
    /**
     * A missing buffers directory always gets a fresh temp directory, even with a non-local
     * master, where the error is logged but build() still continues. spark.master is guaranteed
     * present here because resolveSparkConf sets it when missing.
     */
    private void ensureBuffersDirSet(SparkConf sparkConf) {
        if (!flintConf.contains(FlintConf.PROP_BUFFERS_DIR)) {
            if (!sparkConf.get("spark.master").startsWith("local")) {
                LOGGER.error("A buffers directory must be configured against shared storage when "
                    + "the Spark master is not in local. Any attempts to use row buffers will fail in "
                    + "a cluster deployment.");
            }
            
            // use a temp directory if none is specified
            try {
                Path tempBuffersDir = Files.createTempDirectory("flint_buffers");
                flintConf.set(FlintConf.PROP_BUFFERS_DIR, tempBuffersDir.toString());
            } catch (IOException ex) {
                // Temp directory failure aborts build() with an unchecked exception, before the
                // server socket is created.
                throw new RuntimeException("Failed to create a temp directory for buffer storage", ex);
            }
        }
    }
    
    /**
     * Same temp-directory fallback as for buffers, under its own prefix, with no master check.
     */
    private void ensureResultCacheStorageDirSet() {
        if (!flintConf.contains(FlintConf.PROP_RESULT_CACHE_SERIALIZE_STORAGE_DIR)) {
            try {
                Path tempResultCacheStorageDir = Files.createTempDirectory("flint_result_cache");
                flintConf.set(FlintConf.PROP_RESULT_CACHE_SERIALIZE_STORAGE_DIR, tempResultCacheStorageDir.toString());
            } catch (IOException ex) {
                throw new RuntimeException("Failed to create a temp directory for result cache storage", ex);
            }
        }
    }
    
    /**
     * Cross-field check the individual setters cannot make: with min 8 and max 4 the minimum is
     * lowered to 4 and a warning logged; the maximum is never changed.
     */
    private void adjustWorkersMin() {
        int minWorkers = flintConf.getIntWithDefault(FlintConf.PROP_WORKERS_MIN, FlintConf.DEFAULT_WORKERS_MIN);
        int maxWorkers = flintConf.getIntWithDefault(FlintConf.PROP_WORKERS_MAX, FlintConf.DEFAULT_WORKERS_MAX);
            
        if (minWorkers > maxWorkers) {
            LOGGER.warn("Adjusting property 'flint.workers.min' from {} to {} to match 'flint.workers.max'.",
                minWorkers,
                maxWorkers
            );
            flintConf.set(FlintConf.PROP_WORKERS_MIN, maxWorkers);
        }
    }
    
    /**
     * Uses the configured host, or the default host when none is set, so the namespace follows
     * setHost.
     */
    private String getDefaultMetricsNamespace() {
        String host = flintConf.getWithDefault(FlintConf.PROP_HOST, FlintConf.DEFAULT_HOST);
        return "flint-" + host;
    }
}
