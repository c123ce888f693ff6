/*
 * Builds the workload policy from configuration: memory and GC thresholds, a default pool name,
 * and a set of permit pool policies parsed from properties under the pools prefix. The constructor
 * does all parsing once, so the getters only hand back stored values. isUnderPressure is the only
 * live check; it refreshes a GcMonitor whose sampling period follows the workload manager's
 * supervise interval and compares its readings with the two thresholds.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.util.GcMonitor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Workload policy read from the Flint configuration. Defines the permit pools
 * that restrict request execution and reports whether the system is under
 * memory and GC pressure.
 */
public class DefaultWorkloadPolicy implements WorkloadPolicy {
  private static final String CONF_DEFAULT_POOL = "flint.workload.defaultPool";
  private static final String CONF_PERCENT_FREE_MEM_THRESHOLD = "flint.workload.percentFreeMemThreshold";
  private static final String CONF_PERCENT_GC_TIME_THRESHOLD = "flint.workload.percentGcTimeThreshold";
  private static final String CONF_POOLS_PREFIX = "flint.workload.pools.";

  /**
   * Splits a full property name into pool and attribute; the first group is greedy, so
   * "flint.workload.pools.a.b.maxPermits" yields pool "a.b" and attribute "maxPermits".
   */
  private static final Pattern POOL_ATTRIBUTE_PATTERN = Pattern
      .compile("^" + CONF_POOLS_PREFIX.replace(".", "\\.") + "(.+)\\.(.+)$");

  /**
   * Attribute names recognized per pool; any other attribute is ignored, though its pool is still
   * created.
   */
  private static final String REQUEST_TYPES = "requestTypes";
  private static final String MAX_PERMITS = "maxPermits";
  private static final String ACQUIRE_TIMEOUT_SEC = "acquireTimeoutSec";
  private static final String RESTORE_PERIOD_SEC = "restorePeriodSec";
  private static final String RESTORE_DELTA = "restoreDelta";

  /**
   * Percent values used when the threshold keys are absent: GC time above 10 and free memory below
   * 20.
   */
  private static final double DEFAULT_PERCENT_GC_TIME_THRESHOLD = 10.0;
  private static final double DEFAULT_PERCENT_FREE_MEM_THRESHOLD = 20.0;

  private final double percentFreeMemThreshold;
  private final double percentGcTimeThreshold;
  private final String defaultPoolName;
  private final PermitPoolPolicy[] poolPolicies;
  private final GcMonitor monitor;

  public DefaultWorkloadPolicy(FlintConf flintConf) {
    percentFreeMemThreshold = flintConf.getDoubleWithDefault(CONF_PERCENT_FREE_MEM_THRESHOLD,
        DEFAULT_PERCENT_FREE_MEM_THRESHOLD);
    percentGcTimeThreshold = flintConf.getDoubleWithDefault(CONF_PERCENT_GC_TIME_THRESHOLD,
        DEFAULT_PERCENT_GC_TIME_THRESHOLD);
    defaultPoolName = flintConf.get(CONF_DEFAULT_POOL);
    poolPolicies = loadPoolPolicies(flintConf);

    // The monitor samples at the same interval the workload manager uses to supervise, falling
    // back to its default interval in milliseconds.
    Duration updatePeriod = Duration
        .ofMillis(flintConf.getLongWithDefault(WorkloadManager.CONF_SUPERVISE_INTERVAL_MS, WorkloadManager.DEFAULT_SUPERVISE_INTERVAL_MS));
    monitor = new GcMonitor(updatePeriod);
  }

  private static PermitPoolPolicy[] loadPoolPolicies(FlintConf flintConf) {
    Map<String, PoolPolicyImpl> poolByName = new HashMap<>();
    FlintConf poolConf = flintConf.withPrefix(CONF_POOLS_PREFIX);

    for (String prop : poolConf.propertyNames()) {
      Matcher matcher = POOL_ATTRIBUTE_PATTERN.matcher(prop);

      // Properties whose names lack both a pool and an attribute segment after the prefix are
      // skipped.
      if (!matcher.matches()) {
        continue;
      }

      String poolName = matcher.group(1);
      String attribute = matcher.group(2);
      // A pool exists as soon as any of its properties is seen; attributes it doesn't set keep the
      // PoolPolicyImpl defaults.
      PoolPolicyImpl impl = poolByName.computeIfAbsent(poolName, PoolPolicyImpl::new);

      if (REQUEST_TYPES.equals(attribute)) {
        String[] strTypes = poolConf.getStringArray(prop, new String[] {});

        for (String type : strTypes) {
          // Types are stored upper-cased in a TreeSet, so values "query" and "Query" yield the
          // single entry "QUERY".
          impl.requestTypes.add(type.toUpperCase());
        }
      } else if (MAX_PERMITS.equals(attribute)) {
        impl.maxPermits = poolConf.getIntMandatory(prop);
      } else if (ACQUIRE_TIMEOUT_SEC.equals(attribute)) {
        impl.acquireTimeoutSec = poolConf.getIntMandatory(prop);
      } else if (RESTORE_PERIOD_SEC.equals(attribute)) {
        // Configured as whole seconds and kept as a Duration.
        impl.restorePeriod = Duration.ofSeconds(poolConf.getIntMandatory(prop));
      } else if (RESTORE_DELTA.equals(attribute)) {
        impl.restoreDelta = poolConf.getIntMandatory(prop);
      }
    }

    // Pools come out in HashMap order, which is unrelated to configuration order.
    return poolByName.values().toArray(new PermitPoolPolicy[] {});
  }

  @Override
  public PermitPoolPolicy[] getPermitPoolPolicies() {
    return poolPolicies;
  }

  @Override
  public String getDefaultPoolName() {
    return defaultPoolName;
  }

  @Override
  public boolean isUnderPressure() {
    // Refreshes the monitor's readings before they are compared.
    monitor.update();
    // Both conditions must hold: with defaults, 15% free memory and 12% GC time is pressure, while
    // 15% free and 5% GC time is not.
    return monitor.getPercentFreeMemory() < percentFreeMemThreshold
        && monitor.getPercentGcTime() > percentGcTimeThreshold;
  }

  private static class PoolPolicyImpl implements PermitPoolPolicy {
    private final String name;
    private final Set<String> requestTypes = new TreeSet<>();
    /**
     * Defaults used when a pool omits the attribute: 500 permits, 300 seconds to acquire, and one
     * permit restored every 60 seconds.
     */
    private int maxPermits = 500;
    private int acquireTimeoutSec = 300;
    private Duration restorePeriod = Duration.ofSeconds(60);
    private int restoreDelta = 1;

    PoolPolicyImpl(String theName) {
      name = theName;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Set<String> getRequestTypes() {
      return requestTypes;
    }

    @Override
    public int getMaxPermits() {
      return maxPermits;
    }

    @Override
    public int getAcquireTimeoutSec() {
      return acquireTimeoutSec;
    }

    @Override
    public Duration getRestorePeriod() {
      return restorePeriod;
    }

    @Override
    public int getRestoreDelta() {
      return restoreDelta;
    }

    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }
}
