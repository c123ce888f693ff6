package com.ibm.ba.flint.spark.aspects;

import com.ibm.ba.flint.spark.CustomSizeBytesAware;
import com.ibm.ba.flint.spark.CustomStatisticsAware;

import java.io.Serializable;

import org.apache.spark.sql.catalyst.plans.logical.Statistics;
import org.apache.spark.sql.catalyst.trees.TreeNode;
import org.apache.spark.sql.catalyst.trees.TreeNodeTag;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;

/**
 * Mixes {@link CustomStatisticsAware} into {@code LogicalRelation}, and {@link CustomSizeBytesAware}
 * into the file and JDBC relations, so that custom statistics and sizes take precedence once set.
 */
@Aspect
public class RelationStatsAspect {

	@DeclareMixin("org.apache.spark.sql.execution.datasources.LogicalRelation")
	public static CustomStatisticsAware createCustomStatisticsAware(final Object relation) {
		return new CustomStats((TreeNode<?>) relation);
	}

	@DeclareMixin("org.apache.spark.sql.execution.datasources.HadoopFsRelation || org.apache.spark.sql.execution.datasources.jdbc.JDBCRelation")
	public static CustomSizeBytesAware createCustomSizeBytesAware() {
		return new CustomSizeBytes();
	}

	@Around("execution(org.apache.spark.sql.catalyst.plans.logical.Statistics org.apache.spark.sql.execution.datasources.LogicalRelation.computeStats()) && this(rel)")
	public Object aroundComputeStats(final ProceedingJoinPoint pjp, final CustomStatisticsAware rel) throws Throwable {
		return rel.isCustomStatsSet() ? rel.getCustomStats() : pjp.proceed();
	}

	// JDBCRelation inherits sizeInBytes from BaseRelation, hence this() is tested at run time
	@Around("execution(long org.apache.spark.sql.sources.BaseRelation+.sizeInBytes()) && this(rel)")
	public Object aroundSizeInBytes(final ProceedingJoinPoint pjp, final CustomSizeBytesAware rel) throws Throwable {
		return rel.isCustomSizeBytesSet() ? rel.getCustomSizeBytes() : pjp.proceed();
	}

	/**
	 * Keeps the statistics in a tag of the relation, because Spark copies plans before optimizing
	 * them and a copy keeps the tags of its original.
	 */
	static class CustomStats implements CustomStatisticsAware, Serializable {

		private static final long serialVersionUID = 1L;

		private static final TreeNodeTag<Statistics> STATS = new TreeNodeTag<>("flint.customStats");

		private final TreeNode<?> relation;

		CustomStats(final TreeNode<?> relation) {
			this.relation = relation;
		}

		@Override
		public boolean isCustomStatsSet() {
			return relation.getTagValue(STATS).isDefined();
		}

		@Override
		public Statistics getCustomStats() {
			return relation.getTagValue(STATS).get();
		}

		@Override
		public void setCustomStats(final Statistics stats) {
			relation.setTagValue(STATS, stats);
		}

	}

	static class CustomSizeBytes implements CustomSizeBytesAware, Serializable {

		private static final long serialVersionUID = 1L;

		private volatile long sizeBytes = UNSET;

		@Override
		public boolean isCustomSizeBytesSet() {
			return UNSET != sizeBytes;
		}

		@Override
		public long getCustomSizeBytes() {
			return sizeBytes;
		}

		@Override
		public void setCustomSizeBytes(final long sizeBytes) {
			this.sizeBytes = sizeBytes;
		}

	}

}
