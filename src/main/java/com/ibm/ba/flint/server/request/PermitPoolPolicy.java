package com.ibm.ba.flint.server.request;

import java.time.Duration;
import java.util.Set;

/**
 * Defines a policy for a pool of permits used during request execution. Job
 * tasks should align with this policy.
 */
public interface PermitPoolPolicy {
  /**
   * @return name of the pool
   */
  String getName();

  /**
   * @return set of request types that should draw from this pool
   */
  Set<String> getRequestTypes();

  /**
   * @return the capacity of the pool
   */
  int getMaxPermits();

  /**
   * @return the maximum number of seconds to wait to acquire a permit
   */
  int getAcquireTimeoutSec();

  /**
   * @return the restore period
   */
  Duration getRestorePeriod();

  /**
   * @return the number of permits to restore per period
   */
  int getRestoreDelta();
}
