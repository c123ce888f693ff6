/*
 * Samples the least-used garbage collector, taken as the old-generation one, at most once per
 * update period. update() compares the collector's cumulative count and time with the previous
 * sample and stores the collection rate and GC time percentage, which the getters return until the
 * next effective update. Free memory is read from Runtime on each call instead of being sampled.
 */
package com.ibm.ba.flint.server.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GcMonitor {
	/**
	 * Looked up once, when the class loads.
	 */
	private static final List<GarbageCollectorMXBean> GC_MXBEANS = ManagementFactory.getGarbageCollectorMXBeans();
	private static final long NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
	
	
	private final Duration updatePeriod;
	private Instant lastUpdate = Instant.now();
	private long lastGcTimeNanos = 0;
	private long lastGcCollectionCount = 0;
	private double lastPercentGcTime = 0d;
	private double lastGcCollectionRate = 0d;
	
	
	public GcMonitor(Duration theUpdatePeriod) {
		this.updatePeriod = theUpdatePeriod;
	}
	
	
	/**
	 * Picks the collector with the fewest collections, keeping the first one on ties. It returns
	 * null when the JVM reports no collectors.
	 */
	private static GarbageCollectorMXBean getOldGenCollector() {
		GarbageCollectorMXBean oldGenCol = null;
		for (GarbageCollectorMXBean collector : GC_MXBEANS) {
			if ((null == oldGenCol) || (collector.getCollectionCount() < oldGenCol.getCollectionCount())) {
				oldGenCol = collector; // the least frequently run collector is taken as the old generation one
			}
		}
		return oldGenCol;
	}
	
	
	private static long getGcTimeNanos(GarbageCollectorMXBean collector) {
		if (null == collector)
			return 0L;
		long collectionTimeMs = collector.getCollectionTime();
		// The MXBean API returns -1 when the collector does not report this value; it is counted
		// as zero.
		if (collectionTimeMs == -1L)
			return 0L; // not supported by collector
		return TimeUnit.MILLISECONDS.toNanos(collectionTimeMs);
	}
	
	
	private static long getGcCollectionCount(GarbageCollectorMXBean collector) {
		if (null == collector)
			return 0L;
		long collectionCount = collector.getCollectionCount();
		if (collectionCount == -1L)
			return 0L; // not supported by collector
		return collectionCount;
	}


	public void update() {
		Duration timeSinceLastUpdate = Duration.between(this.lastUpdate, Instant.now());
		// Calls made before the period has passed change nothing, so the getters keep returning
		// the previous values.
		if (timeSinceLastUpdate.compareTo(this.updatePeriod) < 0)
			return;

		GarbageCollectorMXBean oldGenCollector = getOldGenCollector();
		if (null == oldGenCollector)
			return;
		long nextGcCollectionCount = getGcCollectionCount(oldGenCollector);
		long nextGcTimeNanos = getGcTimeNanos(oldGenCollector);
		// The stored totals start at zero, so the first effective update measures against totals
		// accumulated since the JVM started.
		long gcCollectionCountDelta = nextGcCollectionCount - this.lastGcCollectionCount;
		long gcTimeNanosDelta = nextGcTimeNanos - this.lastGcTimeNanos;
		
		if (gcCollectionCountDelta > 0) {
			// Example: 3 collections over 1.5 seconds give a rate of 2.0 per second.
			double fractSeconds = (double)timeSinceLastUpdate.toNanos() / NANOS_PER_SECOND;
			this.lastGcCollectionRate = gcCollectionCountDelta / fractSeconds;
		} else {
			this.lastGcCollectionRate = 0d;
		}
		
		if (gcTimeNanosDelta > 0) {
			// Example: 150 ms spent in GC over a 3-second window gives 5.0 percent.
			this.lastPercentGcTime = 100d * ((double)gcTimeNanosDelta / (double)timeSinceLastUpdate.toNanos());
		} else {
			this.lastPercentGcTime = 0d;
		}
		
		this.lastGcCollectionCount = nextGcCollectionCount;
		this.lastGcTimeNanos = nextGcTimeNanos;
		// The timestamp is taken again here, not reused from the window start, so the time spent
		// in this method falls outside the next window.
		this.lastUpdate = Instant.now();
	}
	
	
	public double getPercentFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		double freeMem = rt.freeMemory();
		double totalMem = rt.totalMemory();
		double maxMem = rt.maxMemory();
		// Counts free memory plus heap not yet allocated against the maximum. Example: max 1000,
		// total 600, free 100 gives (100 + 400) / 1000 = 50 percent.
		return 100d * ((freeMem + (maxMem - totalMem)) / maxMem);
	}
	
	
	public double getPercentGcTime() {
		return this.lastPercentGcTime;
	}
	
	
	public double getGcCollectionRate() {
		return this.lastGcCollectionRate;
	}
	
}
