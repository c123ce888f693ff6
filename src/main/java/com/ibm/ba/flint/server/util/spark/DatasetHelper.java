/*
 * Static helpers over Spark datasets: checking whether a dataset is in the session's cache and
 * finding the storage info of its cached column buffers, estimating in-memory size by sampling at
 * most 100 rows, rendering an explain plan as text, and rebuilding a dataset on a fresh top plan
 * node. Both cache checks share one lookup through the session's shared cache manager. The size
 * estimates either count the rows first or use a row count the caller supplies.
 */
package com.ibm.ba.flint.server.util.spark;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.execution.CacheManager;
import org.apache.spark.sql.execution.CachedData;
import org.apache.spark.sql.execution.CommandExecutionMode;
import org.apache.spark.sql.execution.CostMode;
import org.apache.spark.sql.execution.ExplainMode;
import org.apache.spark.sql.execution.ExtendedMode;
import org.apache.spark.sql.execution.SimpleMode;
import org.apache.spark.sql.execution.columnar.InMemoryRelation;
import org.apache.spark.sql.execution.command.ExplainCommand;
import org.apache.spark.storage.RDDInfo;
import org.apache.spark.util.SizeEstimator;

import scala.Option;
import scala.reflect.ClassTag;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;

public abstract class DatasetHelper {
	/**
	 * Upper bound on the rows pulled to the driver for sizing; it also keeps the int cast of the
	 * take count in range.
	 */
	private static final int MAX_ROWS_FOR_SIZE_ESTIMATE = 100;
	
	private DatasetHelper() {
		
	}
	
	public static boolean isCached(Dataset<Row> dataset) {
		final Option<CachedData> cachedData = getCachedData(dataset);
		return !cachedData.isEmpty();
	}
	
	/**
	 * Returns null when the dataset is not cached or when the context reports no storage info for
	 * the cached buffers RDD; otherwise returns the first match.
	 */
	public static RDDInfo getStorageInfo(Dataset<Row> dataset) {
		Option<CachedData> cachedData = getCachedData(dataset);
		if (!cachedData.isDefined()) {
			return null;
		}
		
		final InMemoryRelation inMemRel = cachedData.get().cachedRepresentation();
		
		RDDInfo[] rddInfos = dataset.sparkSession().sparkContext().getRDDStorageInfo(new AbstractFunction1<RDD<?>, Object>() {
			@Override
			public Object apply(RDD<?> rdd) {
				// Reference equality picks out the RDD holding this cache entry's column buffers
				// from all the RDDs the context reports.
				return rdd == inMemRel.cacheBuilder().cachedColumnBuffers();
			}
		});

		return rddInfos.length > 0 ? rddInfos[0] : null;
	}
	
	public static long estimateDatasetSize(Dataset<Row> dataset) {
		return estimateRddSize(dataset.rdd());
	}
	
	public static long estimateDatasetSize(Dataset<Row> dataset, long rowCount) {
		return estimateRddSize(dataset.rdd(), rowCount);
	}
	
	public static long estimateRddSize(RDD<Row> rdd) {
		final long totalRowCount = rdd.count();
		return estimateRddSize(rdd, totalRowCount);
	}
	
	/**
	 * Scales the sampled size linearly: with rowCount 1000 and 100 sampled rows summing to 5,000
	 * bytes, the result is 5,000 * 1000 / 100 = 50,000. When rowCount is 100 or less the sample
	 * covers every counted row, so the sum is returned unchanged.
	 */
	public static long estimateRddSize(RDD<Row> rdd, long rowCount) {
		// sample a set of rows from the rdd
		Object sampleRows = rdd.take((int)Math.min(rowCount, MAX_ROWS_FOR_SIZE_ESTIMATE));
		final long sampleRowCount = Array.getLength(sampleRows);
		long sampleByteSize = 0L;
		for (int i = 0; i < sampleRowCount; ++i) {
			Row row = (Row)Array.get(sampleRows, i);
			for (int j = 0; j < row.length(); ++j) {
				// Each field value is sized on its own, so the Row object's own overhead is not
				// included in the sum.
				sampleByteSize += SizeEstimator.estimate(row.apply(j));
			}
		}
		// If rowCount is 0 or the RDD is empty, the sample is empty and the else branch returns 0,
		// which avoids dividing by zero.
		if (sampleRowCount > 0 && sampleRowCount < rowCount) {
			return (sampleByteSize * rowCount) / sampleRowCount;
		} else {
			return sampleByteSize;
		}
	}
	
	/**
	 * When both flags are true, extended wins over cost. The command runs through the session
	 * state, and the first column of each result row is joined with newlines.
	 */
	public static String explainPlan(Dataset<Row> dataset, boolean extended, boolean cost) {
		ExplainMode mode;
		if (extended) {
			mode = ExplainMode.fromString(ExtendedMode.name());
		} else if (cost) {
			mode = ExplainMode.fromString(CostMode.name());
		} else {
			mode = ExplainMode.fromString(SimpleMode.name());
		}
		ExplainCommand explainCmd = new ExplainCommand(dataset.logicalPlan(), mode);
		SparkSession sparkSession = dataset.sparkSession();
		InternalRow[] explainResults = sparkSession.sessionState().executePlan(explainCmd, CommandExecutionMode.ALL()).executedPlan().executeCollect();
		StringBuilder explainOut = new StringBuilder();
		for (InternalRow row : explainResults) {
			if (explainOut.length() > 0) {
				explainOut.append('\n');
			}
			explainOut.append(row.getString(0));
		}
		return explainOut.toString();
	}
	
	public static Dataset<Row> distinguishPlan(Dataset<Row> dataset) {
		// Wrapping the new plan node and selecting every column by name gives a dataset whose top
		// plan node is a different object from the source's.
		return Dataset.ofRows(dataset.sparkSession(), copyPlan(dataset.logicalPlan())).select(getAllColumns(dataset));
	}

	/**
	 * Builds a new node of the same class from this node's constructor arguments, so the result is
	 * a distinct object whose children are the same instances.
	 */
	public static LogicalPlan copyPlan(LogicalPlan plan) {
		ClassTag<Object> tag = ClassTag$.MODULE$.Object();
		Object[] args = (Object[])plan.productIterator().toArray(tag);
		return plan.makeCopy(args);
	}
	
	public static Column[] getAllColumns(Dataset<Row> dataset) {
		return Arrays.stream(dataset.columns()).map(dataset::col).toArray(Column[]::new);
	}
	
	private static Option<CachedData> getCachedData(Dataset<Row> dataset) {
		SparkSession sparkSession = dataset.sparkSession();
		CacheManager cacheMan = sparkSession.sharedState().cacheManager();
		return cacheMan.lookupCachedData(dataset);
	}
}
