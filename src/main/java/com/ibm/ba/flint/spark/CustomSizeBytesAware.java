package com.ibm.ba.flint.spark;

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.execution.datasources.LogicalRelation;

import scala.collection.JavaConversions;

/**
 * Allows to overriding the size of a custom {@link org.apache.spark.sql.sources.BaseRelation}.
 * 
 * <p>This interface is intended to <b>ONLY</b> be used by target implementations of
 * <em>SparkSQL</em>.
 *
 */
public interface CustomSizeBytesAware {
	
	/**
	 * Sentinel an implementation may use to mean no custom size has been set; nothing in this
	 * interface checks it.
	 */
	static final long UNSET = -1;
	
	/**
	 * Sets a custom size on every relation of the logical plan that supports it,
	 * invalidating the cached statistics of each logical relation.
	 * 
	 * @param logicalPlan the logical plan containing the relation
	 * @param sizeBytes the new size of the logical plan
	 */
	public static void setBaseRelationSizeBytes(final LogicalPlan logicalPlan, final long sizeBytes) {
		// Stats caches are invalidated on every LogicalRelation leaf, even when its relation does
		// not implement this interface. A plan without LogicalRelation leaves is left unchanged.
		JavaConversions
			.seqAsJavaList(logicalPlan.collectLeaves())
			.stream()
			.filter(LogicalRelation.class::isInstance)
			.map(LogicalRelation.class::cast)
			.peek(rel -> rel.invalidateStatsCache())
			.map(LogicalRelation::relation)
			.filter(CustomSizeBytesAware.class::isInstance)
			.map(CustomSizeBytesAware.class::cast)
			.forEach(rel -> rel.setCustomSizeBytes(sizeBytes));
	}
	
	/**
	 * Check if custom size bytes is set
	 * @return true if custom size bytes are set, false otherwise
	 */
	public boolean isCustomSizeBytesSet();
	
	/**
	 * Gets the custom size of the table
	 * @return the table size in bytes
	 */
	public long getCustomSizeBytes();
	
	/**
	 * Sets a custom size of the table
	 * @param sizeBytes the table size in bytes to set
	 */
	public void setCustomSizeBytes(long sizeBytes);

}
