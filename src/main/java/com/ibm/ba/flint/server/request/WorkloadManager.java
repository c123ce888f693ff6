/*
 * Limits how many requests run at once per permit pool, where each pool is a fair semaphore that a
 * request must acquire before its handler runs and release afterward. The policy, loaded by class
 * name from configuration or defaulted to unlimited, defines the pools, maps request types to them
 * and reports pressure. Under pressure, released permits and permits drained by a periodic
 * supervisor go to an unavailable count instead of the semaphore. Once pressure ends, the
 * supervisor returns them one batch per restore period. start must be called to schedule the
 * supervisor.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;
import com.ibm.ba.flint.util.SafeRunnable;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enforces a {@link WorkloadPolicy}, which limits the number of concurrently executing requests per permit pool.
 */
public class WorkloadManager {
	
	/**
	 * Delay in milliseconds between supervisor runs, used both as the first delay and as the fixed
	 * delay after each run.
	 */
	static final String CONF_SUPERVISE_INTERVAL_MS = "flint.workload.superviseIntervalMs";
	static final long DEFAULT_SUPERVISE_INTERVAL_MS = 1000L;
	
	/**
	 * Names the WorkloadPolicy class to load; when it is absent or cannot be used, the unlimited
	 * policy is used.
	 */
	private static final String CONF_WORKLOAD_POLICY = "flint.workload.policy";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkloadManager.class);

	/**
	 * Local holder for a permit pool
	 */
	static final class PermitPool {
		
		private final PermitPoolPolicy policy;
		/**
		 * Fair ordering grants freed permits to waiting requests in arrival order.
		 */
		private final Semaphore available;
		/**
		 * Each permit sits in exactly one place: held by a running request, in the semaphore, or
		 * counted here. So the three always add up to getMaxPermits.
		 */
		private final AtomicInteger unavailable;
		/**
		 * Starts at the epoch so the first restore after pressure ends is not held back by the
		 * restore period.
		 */
		private Instant lastRestoreTime;
		
		PermitPool(PermitPoolPolicy policy) {
			this.unavailable = new AtomicInteger();
			this.lastRestoreTime = Instant.EPOCH;
			this.policy = policy;
			this.available = new Semaphore(policy.getMaxPermits(), true);
		}
		
		PermitPoolPolicy getPolicy() {
			return policy;
		}
		
		public int availablePermits() {
			return available.availablePermits();
		}
		
		public int unavailablePermits() {
			return unavailable.get();
		}
		
		Instant lastRestoreTime() {
			return lastRestoreTime;
		}
		
		/**
		 * Waits up to the policy's acquire timeout and returns false if no permit frees up by
		 * then; an interrupt while waiting throws.
		 */
		private boolean tryAcquire() throws InterruptedException {
			return available.tryAcquire(policy.getAcquireTimeoutSec(), TimeUnit.SECONDS);
		}
		
		private void releaseAsAvailable() {
			available.release();
		}
		
		/**
		 * The permit goes only to the unavailable count, so the semaphore's capacity stays one
		 * lower until the supervisor restores it.
		 */
		private void releaseAsUnavailable() {
			unavailable.incrementAndGet();
		}
		
		/**
		 * Takes every permit currently in the semaphore at once; permits held by running requests
		 * are redirected later by releasePermit.
		 */
		private int drainToUnavailable() {
			int numDrained = available.drainPermits();
			unavailable.addAndGet(numDrained);
			return numDrained;
		}
		
		/**
		 * Moves at most numPermits back. For example, with 5 unavailable and a delta of 2 it moves
		 * 2 and leaves 3, and with 1 unavailable it moves 1; the restore time is updated even when
		 * none move.
		 */
		private int restoreToAvailable(int numPermits) {
			int actualPermits = Math.min(numPermits, unavailable.get());
			unavailable.addAndGet(-actualPermits);
			available.release(actualPermits);
			lastRestoreTime = Instant.now();
			return actualPermits;
		}

		@Override
		public String toString() {
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("max", policy.getMaxPermits())
					.append("available", availablePermits())
					.append("unavailable", unavailablePermits())
					.toString();
		}
	}

	/**
	 * Tries a constructor taking FlintConf first, then the no-argument one; load, lookup and
	 * instantiation failures are logged rather than thrown, and a null result yields
	 * UnlimitedWorkloadPolicy.
	 */
	private static WorkloadPolicy loadWorkloadPolicy(FlintConf flintConf) {
		WorkloadPolicy policy = null;
		if (flintConf.contains(CONF_WORKLOAD_POLICY)) {
			String policyClazzName = flintConf.get(CONF_WORKLOAD_POLICY);
			Class<?> policyClazz = null;
			try {
				policyClazz = FlintServer.class.getClassLoader().loadClass(policyClazzName);
			} catch (Exception ex) {
				LOGGER.error("Failed to load workload policy class: {}", policyClazzName, ex);
			}

			if (null != policyClazz) {
				// try to construct using the one-parameter constructor
				try {
					Constructor<?> ctor = policyClazz.getConstructor(FlintConf.class);
					policy = (WorkloadPolicy) ctor.newInstance(flintConf);
				} catch (NoSuchMethodException ignore) {
					// fall back to the default constructor below
				} catch (Exception ex) {
					// all other exceptions are unexpected
					LOGGER.error("Failed to instantiate workload policy class: {}", policyClazzName, ex);
				}
			
				if (null == policy) {
					// try default constructor
					try {
						Constructor<?> ctor = policyClazz.getConstructor();
						policy = (WorkloadPolicy) ctor.newInstance();
					} catch (NoSuchMethodException ex) {
						LOGGER.warn("Failed to find a suitable constructor for workload policy class: {}", policyClazzName);
					} catch (Exception ex) {
						// all other exceptions are unexpected
						LOGGER.error("Failed to instantiate workload policy class: {}", policyClazzName, ex);
					}
				}
			}
		}
		
		if (null == policy) {
			policy = new UnlimitedWorkloadPolicy();
			LOGGER.warn("Defaulted to unlimited workload policy");
		}
		
		return policy;
	}

	private final FlintEnv env;

	private final long superviseIntervalMs;
	
	private final WorkloadPolicy policy;

	/**
	 * Filled only in the constructor and only read afterward, including from the supervisor
	 * thread.
	 */
	private final Map<String, PermitPool> name2Pool = new HashMap<>();

	/**
	 * Each request type maps to exactly one pool, while several types may share a pool.
	 */
	private final Map<String, PermitPool> type2PermitPool = new HashMap<>();

	private ScheduledFuture<?> superviseFuture;

	
	public WorkloadManager(FlintEnv env) {
		this.env = env;
		superviseIntervalMs = env.getFlintConf().getLongWithDefault(CONF_SUPERVISE_INTERVAL_MS, DEFAULT_SUPERVISE_INTERVAL_MS);
		// initialize workload policy
		policy = loadWorkloadPolicy(env.getFlintConf());
		// define pools
		for (PermitPoolPolicy poolPolicy : policy.getPermitPoolPolicies()) {
			PermitPool pool = new PermitPool(poolPolicy);

			// Pool names and request types must be unique across the policy, and any duplicate
			// makes construction fail.
			if (null != name2Pool.putIfAbsent(poolPolicy.getName(), pool)) {
				throw new IllegalArgumentException("More than one PermitPoolPolicy was defined with the same name: " + poolPolicy.getName());			
			}
			
			for (String type : poolPolicy.getRequestTypes()) {
				if (null != type2PermitPool.putIfAbsent(type, pool)) {
					throw new IllegalArgumentException("More than one PermitPoolPolicy was associated with RequestType: " + type);	
				}
			}
		}
	}
	
	/**
	 * Each run starts superviseIntervalMs after the previous one ends, and the wrapper sends
	 * unexpected errors to the logger.
	 */
	public synchronized void start() {
		// schedule supervisor thread
		this.superviseFuture = env.getScheduler().scheduleWithFixedDelay(
				SafeRunnable.wrapWithHandler(this::supervise, t -> LOGGER.error("An unexpected error occured while supervising workloads", t)),
				superviseIntervalMs, superviseIntervalMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Interrupts a supervise run in progress; superviseFuture is set only by start, so start must
	 * come first.
	 */
	public synchronized void stop() {
		// stop supervisor thread
		superviseFuture.cancel(true);
	}
	
	/**
	 * Executes a request handler, while enforcing workload limits
	 * 
	 * @param handler
	 *            the request handler to invoke
	 * @param requestContext
	 *            the request context of the request being handled
	 * @return a return value from executing the handler
	 * @throws Exception
	 *             if no permit could be obtained in time, or if the handler fails
	 */
	public <T> T executeRequest(RequestHandler<T> handler, RequestContext requestContext) throws Exception {
		
		String type = requestContext.requestStatus().getRequestType();
		
		PermitPool pool = getPermitPoolByType(type);

		// A type with no pool and no default pool leaves pool null and runs with no limit.
		if (null != pool && !acquirePermit(pool)) {
			// operation was aborted by timeout
			LOGGER.error("A request [id:{}, type:{}] was aborted by workload manager, because a permit could not be obtained within the timeout period [{} second(s)]",
					requestContext.requestId(), type, pool.getPolicy().getAcquireTimeoutSec());
			// The handler is not invoked here and no permit was taken, so nothing is released.
			throw new CancellationException(requestContext.requestId(), CancellationReason.WORKLOAD_MANAGEMENT);
		}
		
		try {
			return handler.handle(requestContext);
		} finally {
			// Releasing in finally returns the permit whether the handler returns or throws.
			if (null != pool) {
				releasePermit(type, pool);
			}
		}
	}

	boolean acquirePermit(PermitPool pool) throws InterruptedException {
		return pool.tryAcquire();
	}

	void releasePermit(String type, PermitPool pool) {
		// Pressure is checked at release time, so a permit taken before pressure began is still
		// withheld.
		if (policy.isUnderPressure()) {
			// we are under pressure, restore the permit in an "unavailable" state
			LOGGER.warn("A permit for request type ({}) was released, but marked as unavailable due to workload pressure", type);
			pool.releaseAsUnavailable();
		} else {
			pool.releaseAsAvailable();
		}
	}
	
	PermitPool getPermitPoolByType(String type) {
		PermitPool pool = type2PermitPool.get(type);
		// An unknown default pool name also yields null.
		if (null == pool && null != policy.getDefaultPoolName()) {
			pool = getPermitPoolByName(policy.getDefaultPoolName());
		}
		
		return pool;
	}
	
	PermitPool getPermitPoolByName(String name) {
		return name2Pool.get(name);
	}
	
	private void supervise() {
		// Pressure is read once per pass, so every pool in the pass is judged on the same reading.
		boolean isUnderPressure = policy.isUnderPressure();

		for (PermitPool pool : name2Pool.values()) {
			supervise(pool, isUnderPressure);
		}
	}

	private void supervise(PermitPool pool, boolean isUnderPressure) {
		PermitPoolPolicy poolPolicy = pool.getPolicy();

		// check pool usage and throttle accordingly
		if (isUnderPressure) {
			// remove any available permit in the pool, while we are under pressure
			int numDrained = pool.drainToUnavailable();
			if (numDrained > 0) {
				LOGGER.warn("Marked {} permit(s) as unavailable in pool ({}), due to ongoing workload pressure",
						numDrained, poolPolicy.getName());
			}
		} else {
			// restore permits to "available", while we are not under pressure
			if (pool.unavailablePermits() > 0) {
				Duration elapsedTime = Duration.between(pool.lastRestoreTime(), Instant.now());
				// Restores happen at most once per period. For example, with a 10-second period
				// and a restore at t=0, a run at exactly t=10 does nothing, since the comparison
				// is strict, and a run at t=11 restores another delta.
				if (elapsedTime.compareTo(poolPolicy.getRestorePeriod()) > 0) {
					int numRestored = pool.restoreToAvailable(poolPolicy.getRestoreDelta());
					if (numRestored > 0) {
						LOGGER.warn("Marked {} permit(s) as available in pool ({}), due to release of workload pressure",
								numRestored, poolPolicy.getName());
					}
				}
			}
		}
	}
	
}
