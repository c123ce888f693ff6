package org.apache.spark.flint.ui

/**
 * Encapsulates extracted Flint query data to be displayed on the UI.
 *
 * @param metrics summary query metrics
 * @param active all actively running queries
 * @param completed all completed queries; possibly bounded
 * @param failed all failed queries; possibly bounded
 */
class QueriesUIData(
    val metrics: QueryMetricsData,
    val active: Seq[QueryDetails],
    val completed: Seq[QueryDetails],
    val failed: Seq[QueryDetails]) {

  // Checked at construction because the page reads the metrics and the size of each list without
  // null checks.
  require(metrics != null, "metrics must not be null")
  require(active != null, "active must not be null")
  require(completed != null, "completed must not be null")
  require(failed != null, "failed must not be null")
}
