/*
 * Shows Spark UI statistics about cached query results, but only when the results-UI setting is
 * on. Once initialized, the class tracks live results from message-bus events: a ResultCached
 * event adds a result to the shared activeResults list, and a ResultUncached event removes it. The
 * results tab calls collectResultsUIData each time it needs data; that method copies the list
 * under the instance lock and builds the tab's model from the copy. The list is read and changed
 * only while holding the instance monitor, which the synchronized methods also use.
 */
package com.ibm.ba.flint.server.ui;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.query.CachedResult;
import com.ibm.ba.flint.server.query.Query;
import com.ibm.ba.flint.server.query.QueryEvents;
import com.ibm.ba.flint.server.query.QueryManager;
import com.ibm.ba.flint.spark.ScalaUtils;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.flint.ui.CachedResultDetails;
import org.apache.spark.flint.ui.CachedResultMetricsData;
import org.apache.spark.flint.ui.CachedResultsUIData;
import org.apache.spark.flint.ui.ResultsTab;
import org.apache.spark.util.Utils;

public class ResultsUI extends BaseUI {
	private List<CachedResult> activeResults;
	
	
	/**
	 * Builds the free-text cache description: a "Strategy" line first, then persisted storage
	 * figures and serialized result figures, each block only if present. Both blocks can appear
	 * together. A result with neither block yields a single line with no newlines.
	 */
	private static CachedResultDetails toCachedResultDetails(CachedResult result) {
		Query query = result.getQuery();
		StringBuilder cacheInfoBuilder = new StringBuilder();
		cacheInfoBuilder.append("Strategy: ").append(result.getStrategy().name());
		if (result.getPersistedStorageInfo().isPresent()) {
			DatasetStorageInfo info = result.getPersistedStorageInfo().get();
			cacheInfoBuilder.append('\n').append("Mem size: ").append(Utils.bytesToString(info.memSize));
			cacheInfoBuilder.append('\n').append("Disk size: ").append(Utils.bytesToString(info.diskSize));
			cacheInfoBuilder.append('\n').append("Partitions: ").append(info.numCachedPartitions);
			cacheInfoBuilder.append('\n').append("Rows: ").append(info.numCachedRows);
		}
		if (result.getSerializedResultInfo().isPresent()) {
			SerializedResultInfo info = result.getSerializedResultInfo().get();
			cacheInfoBuilder.append('\n').append("Disk size: ").append(Utils.bytesToString(info.numBytes));
			cacheInfoBuilder.append('\n').append("Partitions: ").append(info.numPartitions);
			cacheInfoBuilder.append('\n').append("Rows: ").append(info.numRows);
			cacheInfoBuilder.append('\n').append("Encrypted: ").append(info.encrypted);
			cacheInfoBuilder.append('\n').append("Path: ").append(info.path);
		}
		return new CachedResultDetails(query.toString(), result.getColumnCount(), result.getRowCount(), result.getDiskSizeBytes(),
				cacheInfoBuilder.toString(), result.getAccessCount(), result.getPinCount(), result.getCreatedTime(), result.getAccessedTime());
	}

	
	@Override
	protected synchronized void doInitialize() {
		// When the setting is off, the method returns before the list is created, so activeResults
		// stays null and no listeners are registered; doTerminate checks for that null.
		if (! flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_RESULTS, FlintConf.DEFAULT_SPARK_UI_SHOW_RESULTS))
			return;
		
		this.activeResults = new ArrayList<>();
		
		// The tab holds a function reference rather than a data snapshot, so each request from the
		// tab recomputes its data through collectResultsUIData.
		attachWebUITab(new ResultsTab(sparkUI(), ScalaUtils.toScalaFunction(this::collectResultsUIData)));
		
		addMessageBusListener(MessageFilters.filterByType(this::onResultCached, QueryEvents.ResultCached.class));
		addMessageBusListener(MessageFilters.filterByType(this::onResultUncached, QueryEvents.ResultUncached.class));
	}

	
	@Override
	protected synchronized void doTerminate() {
		// Null when initialization returned early because the setting was off.
		if (null != this.activeResults) {
			this.activeResults.clear();
		}
	}
	
	
	private synchronized void onResultCached(QueryEvents.ResultCached event) {
		this.activeResults.add(event.getResult());
	}

	
	private synchronized void onResultUncached(QueryEvents.ResultUncached event) {
		// Removal relies on CachedResult equality and drops only the first matching entry.
		this.activeResults.remove(event.getResult());
	}

	
	private CachedResultsUIData collectResultsUIData() {
		QueryManager queryMan = flintEnv().getQueryManager();
		// Returns null to the tab when no query manager exists.
		if (null == queryMan)
			return null;
		
		FlintConf flintConf = flintEnv().getFlintConf();
		long cachedEntriesLimit = flintConf.getLongWithDefault(FlintConf.PROP_RESULT_CACHE_MAX_ENTRIES, FlintConf.DEFAULT_RESULT_CACHE_MAX_ENTRIES);
		long cacheSizeLimit = flintConf.getLongWithDefault(FlintConf.PROP_RESULT_CACHE_MAX_DISK_SIZE_MB, FlintConf.DEFAULT_RESULT_CACHE_MAX_DISK_SIZE_MB);
		// Only the entry limit and the size limit come from configuration; every other figure is
		// zero. The size limit is given in MB and converted to bytes, so 512 becomes 536870912.
		CachedResultMetricsData metricsData = new CachedResultMetricsData(0L, cachedEntriesLimit, 0L, 0L,
				1024L * 1024L * cacheSizeLimit, 0L, 0L, 0L, 0L);
		List<CachedResult> materialized;
		// Copying under the lock keeps the event handlers from changing the list while the stream
		// reads it. The validity checks below then run on the copy, outside the lock.
		synchronized (this) {
			materialized = this.activeResults.stream().filter(result -> result.isMaterialized()).collect(Collectors.toList());
		}
		
		// Materialized results are split by isValid into the two lists that the tab shows
		// separately.
		List<CachedResultDetails> validDetails = materialized.stream().filter(result -> result.isValid())
				.map(ResultsUI::toCachedResultDetails)
				.collect(Collectors.toList());
		List<CachedResultDetails> invalidDetails = materialized.stream().filter(result -> !result.isValid())
				.map(ResultsUI::toCachedResultDetails)
				.collect(Collectors.toList());
		
		return new CachedResultsUIData(metricsData, ScalaUtils.toScalaBuffer(validDetails),
				ScalaUtils.toScalaBuffer(invalidDetails));
	}
	
}
