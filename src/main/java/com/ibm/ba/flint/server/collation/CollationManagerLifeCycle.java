/*
 * Ties a CollationManager and its one-thread daemon scheduler to the Spark environment's
 * lifecycle. initialize builds both from the environment's SparkConf and starts maintenance,
 * getCollationManager hands out the instance, and terminate stops the manager before shutting the
 * scheduler down.
 */
package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.spark.SparkEnvComponent;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.spark.SparkEnv;

public class CollationManagerLifeCycle implements SparkEnvComponent {

    private ScheduledExecutorService scheduler;
    private CollationManager instance;

    public synchronized CollationManager getCollationManager() {
        if (null != instance) {
            return instance;
        } else {
            throw new IllegalStateException("CollationManagerLifecycle was not initialized");
        }
    }

    @Override
    public synchronized void initialize(SparkEnv env) {
        Objects.requireNonNull(env);

        // A daemon thread keeps pending maintenance runs from holding the JVM open at exit.
        scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r);
            t.setName("CollationManager-Scheduler");
            t.setDaemon(true);
            return t;
        });

        instance = new CollationManager(env.conf(), scheduler);
        instance.start();
    }

    @Override
    public synchronized void terminate() {
        if (null != instance) {
            // Stopping first cancels the maintenance task and closes every store before the
            // scheduler shuts down.
            instance.stop();
            instance = null;
        }

        if (null != scheduler) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
