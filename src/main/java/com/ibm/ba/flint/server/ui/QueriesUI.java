/*
 * Tracks query executions from bus events and shows them in a Spark UI tab when the queries UI
 * setting is on. The tab can also offer a SQL tester that runs text against the Spark session.
 * ExecutionStarted puts an entry keyed by request id into an insertion-ordered map.
 * ExecutionCompleted and ExecutionFailed remove that entry and push a QueryDetails onto a bounded,
 * newest-first deque. The handlers and the copying step of collectQueriesUIData synchronize on the
 * instance, so the tab gets a consistent snapshot of all three collections.
 */
package com.ibm.ba.flint.server.ui;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.query.CachedResult;
import com.ibm.ba.flint.server.query.Query;
import com.ibm.ba.flint.server.query.QueryEvents;
import com.ibm.ba.flint.server.query.QueryManager;
import com.ibm.ba.flint.server.query.Result;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.spark.ScalaUtils;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.spark.flint.ui.QueriesTab;
import org.apache.spark.flint.ui.QueriesUIData;
import org.apache.spark.flint.ui.QueryDetails;
import org.apache.spark.flint.ui.QueryMetricsData;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.util.Utils;

import scala.Option;
import scala.Tuple2;
import scala.collection.Seq;

public class QueriesUI extends BaseUI {

  /**
   * One retention limit, read once at initialization, caps both the completed and the failed
   * deques.
   */
  private int numRetainedQueries;
  /**
   * A LinkedHashMap lists active queries in start order. Re-putting an existing request id
   * replaces the value but keeps its original position.
   */
  private Map<String, ActiveQueryInfo> activeQueries;
  private Deque<QueryDetails> completedQueries;
  private Deque<QueryDetails> failedQueries;

  /**
   * Details are built from the event as it arrives and stored, so later changes to the result are
   * not reflected.
   */
  private static QueryDetails toCompletedQueryDetails(QueryEvents.ExecutionCompleted event) {
    RequestStatus requestStatus = event.getRequestStatus();
    Result result = event.getResult();
    Query query = result.getQuery();

    String cacheInfo;

    // Only a CachedResult gets a cache description. Other results pass null, which Option.apply
    // turns into an empty column.
    if (result instanceof CachedResult) {
      CachedResult cachedResult = (CachedResult) result;
      // build textual cache info description if any
      StringBuilder cacheInfoBuilder = new StringBuilder();
      cacheInfoBuilder.append("Strategy: ").append(cachedResult.getStrategy().name());

      // The storage section and the serialized section are independent, and either, both or
      // neither may be appended. Each starts with a newline, so the text has one fact per line
      // after the Strategy line. For example, with only storage info it reads: Strategy, Mem size,
      // Disk size, Partitions, Rows.
      if (cachedResult.getPersistedStorageInfo().isPresent()) {
        DatasetStorageInfo info = cachedResult.getPersistedStorageInfo().get();
        // Utils.bytesToString renders byte counts as human-readable sizes.
        cacheInfoBuilder.append('\n').append("Mem size: ").append(Utils.bytesToString(info.memSize));
        cacheInfoBuilder.append('\n').append("Disk size: ").append(Utils.bytesToString(info.diskSize));
        cacheInfoBuilder.append('\n').append("Partitions: ").append(info.numCachedPartitions);
        cacheInfoBuilder.append('\n').append("Rows: ").append(info.numCachedRows);
      }

      if (cachedResult.getSerializedResultInfo().isPresent()) {
        SerializedResultInfo info = cachedResult.getSerializedResultInfo().get();
        cacheInfoBuilder.append('\n').append("Disk size: ").append(Utils.bytesToString(info.numBytes));
        cacheInfoBuilder.append('\n').append("Partitions: ").append(info.numPartitions);
        cacheInfoBuilder.append('\n').append("Rows: ").append(info.numRows);
        cacheInfoBuilder.append('\n').append("Encrypted: ").append(info.encrypted);
        cacheInfoBuilder.append('\n').append("Path: ").append(info.path);
      }

      cacheInfo = cacheInfoBuilder.toString();
    } else {
      cacheInfo = null;
    }

    // A completed query carries the posted time as its end time, cache info if present, and no
    // error.
    return new QueryDetails(
      requestStatus.getRequestId(),
      event.getExecutionId(),
      query.toString(),
      requestStatus.getStartTime(),
      Option.apply(event.getPostedTime()),
      Option.apply(cacheInfo),
      Option.empty());
  }

  private static QueryDetails toFailedQueryDetails(QueryEvents.ExecutionFailed event) {
    RequestStatus requestStatus = event.getRequestStatus();
    Query query = event.getQuery();
    // The full stack trace of the cause fills the error column. The cache info column is left
    // empty.
    String error = ExceptionUtils.getStackTrace(event.getCause());

    return new QueryDetails(
      event.getRequestStatus().getRequestId(),
      event.getExecutionId(),
      query.toString(),
      requestStatus.getStartTime(),
      Option.apply(event.getPostedTime()),
      Option.empty(),
      Option.apply(error));
  }

  @Override
  protected synchronized void doInitialize() {
    if (!flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_QUERIES, FlintConf.DEFAULT_SPARK_UI_SHOW_QUERIES)) {
      return;
    }

    // The flag controls whether the tester is shown. The executeSqlQuery callback is passed to the
    // tab either way.
    boolean showSqlTester = flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_SQL_TESTER, FlintConf.DEFAULT_SPARK_UI_SHOW_SQL_TESTER);
    this.numRetainedQueries = flintEnv().getFlintConf().getIntWithDefault(FlintConf.PROP_SPARK_UI_RETAINED_QUERIES, FlintConf.DEFAULT_SPARK_UI_RETAINED_QUERIES);
    this.activeQueries = new LinkedHashMap<>();
    // The deque capacities are initial sizes. The limit is enforced by the completion and failure
    // handlers.
    this.completedQueries = new ArrayDeque<>(numRetainedQueries);
    this.failedQueries = new ArrayDeque<>(numRetainedQueries);

    attachWebUITab(new QueriesTab(sparkUI(), ScalaUtils.toScalaFunction(this::collectQueriesUIData),
      showSqlTester,
      ScalaUtils.toScalaFunction(this::executeSqlQuery)));
    addMessageBusListener(MessageFilters.filterByType(this::onExecutionStarted, QueryEvents.ExecutionStarted.class));
    addMessageBusListener(MessageFilters.filterByType(this::onExecutionCompleted, QueryEvents.ExecutionCompleted.class));
    addMessageBusListener(MessageFilters.filterByType(this::onExecutionFailed, QueryEvents.ExecutionFailed.class));
  }

  @Override
  protected synchronized void doTerminate() {
    // The collections are null when the setting was off, because initialization returned before
    // assigning them.
    if (null != activeQueries) {
      activeQueries.clear();
    }
    if (null != completedQueries) {
      completedQueries.clear();
    }
    if (null != failedQueries) {
      failedQueries.clear();
    }
  }

  private synchronized void onExecutionStarted(QueryEvents.ExecutionStarted event) {
    // Stores the execution id supplier rather than its value, so the ids are looked up each time
    // the tab is rendered.
    activeQueries.put(event.getRequestStatus().getRequestId(),
      new ActiveQueryInfo(event.getRequestStatus(), event.getQuery(), event.getExecutionIdSupplier()));
  }

  private synchronized void onExecutionCompleted(QueryEvents.ExecutionCompleted event) {
    // Removing an unknown request id is a no-op, so a completion without a matching start still
    // gets recorded.
    activeQueries.remove(event.getRequestStatus().getRequestId());
    // Evicts the oldest entry before adding the newest. With a limit of 2 holding B,A, a new C
    // gives C,B.
    if (completedQueries.size() >= numRetainedQueries) {
      completedQueries.removeLast();
    }
    completedQueries.addFirst(toCompletedQueryDetails(event));
  }

  private synchronized void onExecutionFailed(QueryEvents.ExecutionFailed event) {
    activeQueries.remove(event.getRequestStatus().getRequestId());
    if (failedQueries.size() >= numRetainedQueries) {
      failedQueries.removeLast();
    }
    failedQueries.addFirst(toFailedQueryDetails(event));
  }

  /**
   * Only the copying runs under the lock. The manager lookup and metric building stay outside it.
   */
  private QueriesUIData collectQueriesUIData() {
    QueryManager queryMan = flintEnv().getQueryManager();
    // With no query manager the tab receives null instead of data.
    if (null == queryMan) {
      return null;
    }

    Seq<QueryDetails> active;
    Seq<QueryDetails> completed;
    Seq<QueryDetails> failed;

    synchronized (this) {
      // Active entries are converted here, so each execution id supplier is called under the lock
      // at render time.
      active = ScalaUtils.toScalaBuffer(activeQueries.values().stream()
        .map(ActiveQueryInfo::toQueryDetails)
        .collect(Collectors.toList()));

      completed = ScalaUtils.toScalaBuffer(new ArrayList<>(completedQueries));
      failed = ScalaUtils.toScalaBuffer(new ArrayList<>(failedQueries));
    }

    // Only the active count is filled. The other metrics are zero.
    QueryMetricsData metricsData = new QueryMetricsData(active.size(),
      0L, 0L, 0L, 0L);

    return new QueriesUIData(metricsData, active, completed, failed);
  }

  private Tuple2<String, String> executeSqlQuery(String sqlText) {
    SparkSession sparkSession = flintEnv().getSparkSession();

    try {
      Dataset<Row> result = sparkSession.sql(sqlText);
      // Returns the schema tree and up to 1000 rows, with cell values cut to 200 characters, in
      // non-vertical layout. The rows are produced by running the query inside showString.
      return Tuple2.apply(result.schema().treeString(), result.showString(1000, 200, false));
    } catch (Exception ex) {
      return Tuple2.apply("<unavailable>", ExceptionUtils.getStackTrace(ex));
    }
  }

  /**
   * Snapshot of a running query. The supplier is called each time toQueryDetails runs.
   */
  private static class ActiveQueryInfo {
    private final RequestStatus requestStatus;
    private final Query query;
    private final Supplier<String[]> executionIdSupplier;

    ActiveQueryInfo(RequestStatus requestStatus, Query query, Supplier<String[]> executionIdSupplier) {
      this.requestStatus = requestStatus;
      this.query = query;
      this.executionIdSupplier = executionIdSupplier;
    }

    /**
     * An active query has no end time, no cache info and no error yet.
     */
    QueryDetails toQueryDetails() {
      return new QueryDetails(
        requestStatus.getRequestId(),
        executionIdSupplier.get(),
        query.toString(),
        requestStatus.getStartTime(),
        Option.empty(),
        Option.empty(),
        Option.empty());
    }
  }
}
