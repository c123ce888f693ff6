package com.ibm.ba.flint.spark;

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.catalyst.plans.logical.Statistics;
import org.apache.spark.sql.execution.datasources.LogicalRelation;

import scala.collection.JavaConversions;

/**
 * Allows to overriding the default logical plan statistics in a {@link org.apache.spark.sql.sources.BaseRelation}.
 * 
 * <p>This interface is intended to <b>ONLY</b> be used by target implementations of
 * <em>SparkSQL</em>.
 *
 */
public interface CustomStatisticsAware {
	
	/**
	 * Sets custom statistics on every logical relation of the logical plan that supports it,
	 * invalidating the cached statistics of each logical relation.
	 * 
	 * @param logicalPlan the logical plan containing the relation
	 * @param stats the new statistics of the logical plan
	 */
	public static void setLogicalRelationStats(final LogicalPlan logicalPlan, final Statistics stats) {
		// Here the cast is applied to the LogicalRelation itself, not to its wrapped relation, so
		// only LogicalRelation subclasses implementing this interface receive the stats. Caches
		// are invalidated on every LogicalRelation leaf regardless.
		JavaConversions
			.seqAsJavaList(logicalPlan.collectLeaves())
			.stream()
			.filter(LogicalRelation.class::isInstance)
			.map(LogicalRelation.class::cast)
			.peek(rel -> rel.invalidateStatsCache())
			.filter(CustomStatisticsAware.class::isInstance)
			.map(CustomStatisticsAware.class::cast)
			.forEach(rel -> rel.setCustomStats(stats));
	}
	
	/**
	 * Checks if custom stats is set here
	 * @return true if custom stats are set, false otherwise
	 */
	public boolean isCustomStatsSet();
	
	/**
	 * Accesses the currently used custom logical plan statistics
	 * @return the custom statistics
	 */
	public Statistics getCustomStats();
	
	/**
	 * Allows to modify the custom logical plan statistics
	 * @param stats the custom statistics to set
	 */
	public void setCustomStats(Statistics stats);

}
