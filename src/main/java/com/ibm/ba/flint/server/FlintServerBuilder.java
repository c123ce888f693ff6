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
    
    private final FlintConf flintConf = new FlintConf();
    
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
    
    private static InetAddress resolveInetAddress(String host) throws TTransportException {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            throw new TTransportException("Unknown host: " + host, ex);
        }
    }
    
    public FlintServerBuilder() {
        initDefaults();
    }
    
    public FlintServerBuilder setFlintConf(FlintConf theConf) {
        if (null == theConf) {
            throw new IllegalArgumentException("configuration must be non-null");
        }
        
        // Values are merged into the existing conf, so defaults not in theConf remain.
        flintConf.setAll(theConf);
        return this;
    }
    
    public FlintServerBuilder setSparkConf(SparkConf theSparkConf) {
        // Spark settings are copied into the flint conf and later turned back into a SparkConf in
        // resolveSparkConf.
        for (Tuple2<String, String> t : theSparkConf.getAll()) {
            flintConf.set(t._1(), t._2());
        }

        return this;
    }
    
    public FlintServerBuilder setHost(String theHost) {
        if (null == theHost || theHost.isEmpty()) {
            throw new IllegalArgumentException("host must be non-null and non-empty");
        }
        
        flintConf.set("flint.host", theHost);
        return this;
    }
    
    public FlintServerBuilder setPort(int thePort) {
        // Port 0 is accepted, which lets the OS choose a free port.
        if (thePort < 0 || thePort > 65535) {
            throw new IllegalArgumentException("port must be >= 0 and <= 65535");
        }

        flintConf.set("flint.port", thePort);
        return this;
    }
    
    public FlintServerBuilder setClientTimeout(int theClientTimeout) {
        if (theClientTimeout < 0) {
            throw new IllegalArgumentException("clientTimeout must be >= 0");
        }

        flintConf.set("flint.client.timeout", theClientTimeout);
        return this;
    }
    
    public FlintServerBuilder setSSLEnabled(boolean isEnabled) {
        flintConf.set("flint.ssl.enabled", isEnabled);
        return this;
    }
    
    public FlintServerBuilder setSSLProtocol(String protocol) {
        flintConf.set("flint.ssl.protocol", protocol);
        return this;
    }
    
    public FlintServerBuilder setSSLAllowedCiphers(String ciphers) {
        flintConf.set("flint.ssl.allowedCiphers", ciphers);
        return this;
    }
    
    /**
     * A null or empty array stores a null cipher list.
     */
    public FlintServerBuilder setSSLAllowedCiphers(String[] ciphers) {
        flintConf.set("flint.ssl.allowedCiphers", formatCommaDelimList(ciphers));
        return this;
    }
    
    public FlintServerBuilder setSSLRequiresClientAuth(boolean isRequired) {
        flintConf.set("flint.ssl.requiresClientAuth", isRequired);
        return this;
    }

    public FlintServerBuilder setSSLKeyStore(String keyStore, String keyPass, String keyManagerType, String keyStoreType) {
        flintConf.set("flint.ssl.keyStore", keyStore);
        flintConf.set("flint.ssl.keyStorePassword", keyPass);
        flintConf.set("flint.ssl.keyManagerType", keyManagerType);
        flintConf.set("flint.ssl.keyStoreType", keyStoreType);
        return this;
    }

    public FlintServerBuilder setSSLTrustStore(String trustStore, String trustPass, String trustManagerType, String trustStoreType) {
        flintConf.set("flint.ssl.trustStore", trustStore);
        flintConf.set("flint.ssl.trustStorePassword", trustPass);
        flintConf.set("flint.ssl.trustManagerType", trustManagerType);
        flintConf.set("flint.ssl.trustStoreType", trustStoreType);
        return this;
    }
    
    public FlintServerBuilder setSparkUIDisabled(boolean isDisabled) {
        flintConf.set("flint.spark.ui.disabled", isDisabled);
        return this;
    }

    public FlintServerBuilder setSparkHttps(boolean isEnabled) {
        flintConf.set("flint.spark.https.enabled", isEnabled);
        return this;
    }

    public FlintServerBuilder setMetricsConfFile(String theMetricsConfFile) {
        flintConf.set("flint.metrics.conf", theMetricsConfFile);
        return this;
    }
    
    public FlintServerBuilder setMetricsNamespace(String theMetricsNamespace) {
        flintConf.set("flint.metrics.namespace", theMetricsNamespace);
        return this;
    }
    
    public FlintServerBuilder setMinWorkers(int theMinWorkers) {
        if (theMinWorkers < 0) {
            throw new IllegalArgumentException("minWorkers must be >= 0");
        }
        
        flintConf.set("flint.workers.min", theMinWorkers);
        return this;
    }
    
    public FlintServerBuilder setMaxWorkers(int theMaxWorkers) {
        if (theMaxWorkers < 1) {
            throw new IllegalArgumentException("maxWorkers must be >= 1");
        }
        
        flintConf.set("flint.workers.max", theMaxWorkers);
        return this;
    }
    
    public FlintServerBuilder setScratchDir(String theScratchDir) {
        flintConf.set("flint.scratch.dir", theScratchDir);
        return this;
    }
    
    public FlintServerBuilder setWarehouseDir(String theWarehouseDir) {
        flintConf.set("flint.warehouse.dir", theWarehouseDir);
        return this;
    }
    
    public FlintServerBuilder setBuffersDir(String theBuffersDir) {
        flintConf.set("flint.buffers.dir", theBuffersDir);
        return this;
    }
    
    public FlintServerBuilder setResultCacheStorageDir(String theResultCacheStorageDir) {
        flintConf.set("flint.result.cache.serialize.storage.dir", theResultCacheStorageDir);
        return this;
    }
    
    public FlintServerBuilder setKeepAliveByStdIn(boolean isKeepAliveByStdIn) {
        flintConf.set("flint.keepAliveByStdIn", isKeepAliveByStdIn);
        return this;
    }

    /**
     * Order matters: the Spark conf is resolved first because the buffers-dir check reads
     * spark.master from it, and worker bounds are reconciled before the conf is snapshotted into
     * the server.
     */
    public FlintServer build() throws TTransportException {
        SparkConf sparkConf = resolveSparkConf();
        ensureBuffersDirSet(sparkConf);
        ensureResultCacheStorageDirSet();
        adjustWorkersMin();
        
        // The transport is created here, so a bad host or SSL setting fails the build with
        // TTransportException before any server object exists.
        return new FlintServer(
            createServerTransport(),
            flintConf.withPrefix("flint."),
            sparkConf
        );
    }

    /**
     * Later sources override earlier ones: the bundled defaults file, then flint.* system
     * properties, then builder setters called after construction.
     */
    private void initDefaults() {
        try (InputStream in = FlintServerBuilder.class.getResourceAsStream("/flint-defaults.properties")) {
            Properties props = new Properties();
            props.load(in);
            flintConf.setAll(props);
        } catch (IOException ex) {
            // A missing or unreadable defaults file is only logged; the builder continues with the
            // fallback values used at read time.
            LOGGER.error("Failed to load resource: flint-defaults.properties", ex);
        }
        
        // flint options can be overridden via system properties
        for (String prop : System.getProperties().stringPropertyNames()) {
            // Only keys with the flint. prefix are copied; other system properties are left to
            // Spark and the JVM.
            if (prop.startsWith("flint.")) {
                flintConf.set(prop, System.getProperty(prop));
            }
        }
    }
    
    private TServerTransport createServerTransport() throws TTransportException {
        String host = flintConf.getWithDefault("flint.host", "localhost");
        int port = flintConf.getIntWithDefault("flint.port", 58008);
        boolean sslEnabled = flintConf.getBooleanWithDefault("flint.ssl.enabled", false);
        // Without a configured timeout, client sockets effectively never time out.
        int clientTimeout = flintConf.getIntWithDefault("flint.client.timeout", Integer.MAX_VALUE);
        LOGGER.warn("Creating server transport [host={}, port={}, sslEnabled={}, clientTimeout={}]", host, port, sslEnabled, clientTimeout);
        
        InetAddress ifAddr = resolveInetAddress(host);
        if (sslEnabled) {
            return TSSLTransportFactory.getServerSocket(port, clientTimeout, ifAddr, createSSLTransportParams());
        } else {
            return new TServerSocket(new TServerSocket.ServerSocketTransportArgs().bindAddr(new InetSocketAddress(ifAddr, port)).clientTimeout(clientTimeout));
        }
    }
    
    /**
     * A null cipher list is passed through when none is configured.
     */
    private TSSLTransportFactory.TSSLTransportParameters createSSLTransportParams() {
        TSSLTransportFactory.TSSLTransportParameters sslParams = new TSSLTransportFactory.TSSLTransportParameters(
            flintConf.getWithDefault("flint.ssl.protocol", "TLSv1.2"),
            flintConf.getStringArray("flint.ssl.allowedCiphers", null)
        );

        String keyStore = flintConf.get("flint.ssl.keyStore");
        String trustStore = flintConf.get("flint.ssl.trustStore");
        
        // A store is applied only when its path is non-empty; the password, manager type and store
        // type are read just for a store that is set.
        if (StringUtils.isNoneEmpty(keyStore)) {
            String keyStoreType = flintConf.get("flint.ssl.keyStoreType");
            String keyPass = flintConf.get("flint.ssl.keyStorePassword");
            String keyManagerType = flintConf.get("flint.ssl.keyManagerType");
            sslParams.setKeyStore(keyStore, keyPass, keyManagerType, keyStoreType);
        }
        
        if (StringUtils.isNoneEmpty(trustStore)) {
            String trustStoreType = flintConf.get("flint.ssl.trustStoreType");
            String trustPass = flintConf.get("flint.ssl.trustStorePassword");
            String trustManagerType = flintConf.get("flint.ssl.trustManagerType");
            sslParams.setTrustStore(trustStore, trustPass, trustManagerType, trustStoreType);
        }
        
        sslParams.requireClientAuth(flintConf.getBooleanWithDefault("flint.ssl.requiresClientAuth", false));
        return sslParams;
    }

    private SparkConf resolveSparkConf() {
        SparkConf sparkConf = flintConf.toSparkConf();

        // app name
        if (!sparkConf.contains("spark.app.name")) {
            sparkConf.setAppName("FlintServer");
        }

        // master
        int parallelism = Runtime.getRuntime().availableProcessors();
        if (!sparkConf.contains("spark.master")) {
            // local mode uses one thread per available processor unless a master is set.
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
        if (flintConf.contains("flint.scratch.dir")) {
            sparkConf.set("spark.local.dir", flintConf.get("flint.scratch.dir"));
        }

        // warehouse dir
        if (flintConf.contains("flint.warehouse.dir")) {
            sparkConf.set("spark.sql.warehouse.dir", flintConf.get("flint.warehouse.dir"));
        }

        // disable spark UI
        if (flintConf.getBooleanWithDefault("flint.spark.ui.disabled", false)) {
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
        sparkConf.setIfMissing("spark.metrics.namespace", flintConf.getWithDefault("flint.metrics.namespace", getDefaultMetricsNamespace()));
        if (flintConf.contains("flint.metrics.conf")) {
            sparkConf.set("spark.metrics.conf", flintConf.get("flint.metrics.conf"));
        }

        // HTTPS
        if (flintConf.getBooleanWithDefault("flint.ssl.enabled", false)
            && flintConf.getBooleanWithDefault("flint.spark.https.enabled", false)) {
            sparkConf.set("spark.ssl.enabled", "true");
            
            sparkConf.setIfMissing("spark.ssl.protocol", flintConf.getWithDefault("flint.ssl.protocol", "TLSv1.2"));
            
            if (flintConf.contains("flint.ssl.allowedCiphers")) {
                sparkConf.setIfMissing("spark.ssl.enabledAlgorithms", flintConf.get("flint.ssl.allowedCiphers"));
            }
            
            if (flintConf.contains("flint.ssl.requiresClientAuth")) {
                sparkConf.setIfMissing("spark.ssl.needClientAuth", flintConf.get("flint.ssl.requiresClientAuth"));
            }
            
            if (flintConf.contains("flint.ssl.keyStore")) {
                sparkConf.setIfMissing("spark.ssl.keyStore", flintConf.get("flint.ssl.keyStore"));
            }
            if (flintConf.contains("flint.ssl.keyStorePassword")) {
                sparkConf.setIfMissing("spark.ssl.keyStorePassword", flintConf.get("flint.ssl.keyStorePassword"));
            }
            if (flintConf.contains("flint.ssl.keyStoreType")) {
                sparkConf.setIfMissing("spark.ssl.keyStoreType", flintConf.get("flint.ssl.keyStoreType"));
            }
            
            if (flintConf.contains("flint.ssl.trustStore")) {
                sparkConf.setIfMissing("spark.ssl.trustStore", flintConf.get("flint.ssl.trustStore"));
            }
            if (flintConf.contains("flint.ssl.trustStorePassword")) {
                sparkConf.setIfMissing("spark.ssl.trustStorePassword", flintConf.get("flint.ssl.trustStorePassword"));
            }
            if (flintConf.contains("flint.ssl.trustStoreType")) {
                sparkConf.setIfMissing("spark.ssl.trustStoreType", flintConf.get("flint.ssl.trustStoreType"));
            }
        }
        
        return sparkConf;
    }
    
    private void ensureBuffersDirSet(SparkConf sparkConf) {
        if (!flintConf.contains("flint.buffers.dir")) {
            // Reached only when no buffers dir was configured; resolveSparkConf always sets
            // spark.master, so get does not miss here.
            if (!sparkConf.get("spark.master").startsWith("local")) {
                LOGGER.error("A buffers directory must be configured against shared storage when "
                    + "the Spark master is not in local. Any attempts to use row buffers will fail in "
                    + "a cluster deployment.");
            }
            
            // use a temp directory if none is specified
            try {
                // A fresh temp directory is created on every build without one configured, so each
                // server gets its own buffers location.
                Path tempBuffersDir = Files.createTempDirectory("flint_buffers");
                flintConf.set("flint.buffers.dir", tempBuffersDir.toString());
            } catch (IOException ex) {
                throw new RuntimeException("Failed to create a temp directory for buffer storage", ex);
            }
        }
    }
    
    private void ensureResultCacheStorageDirSet() {
        if (!flintConf.contains("flint.result.cache.serialize.storage.dir")) {
            try {
                Path tempResultCacheStorageDir = Files.createTempDirectory("flint_result_cache");
                flintConf.set("flint.result.cache.serialize.storage.dir", tempResultCacheStorageDir.toString());
            } catch (IOException ex) {
                throw new RuntimeException("Failed to create a temp directory for result cache storage", ex);
            }
        }
    }
    
    private void adjustWorkersMin() {
        // The defaults here apply only when the key is absent from both the defaults file and
        // overrides.
        int minWorkers = flintConf.getIntWithDefault("flint.workers.min", 5);
        int maxWorkers = flintConf.getIntWithDefault("flint.workers.max", Integer.MAX_VALUE);
            
        // Min is lowered to max rather than failing, e.g. min 5 with max 2 becomes min 2, so
        // builds succeed whatever order the setters ran in.
        if (minWorkers > maxWorkers) {
            LOGGER.warn("Adjusting property 'flint.workers.min' from {} to {} to match 'flint.workers.max'.",
                minWorkers,
                maxWorkers
            );
            flintConf.set("flint.workers.min", maxWorkers);
        }
    }
    
    private String getDefaultMetricsNamespace() {
        String host = flintConf.getWithDefault("flint.host", "localhost");
        return "flint-" + host;
    }
}
