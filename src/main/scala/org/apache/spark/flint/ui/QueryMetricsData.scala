package org.apache.spark.flint.ui

/**
 * Defines basic Flint query metrics for the UI.
 *
 * @param activeQueries current number of active queries
 * @param executedQueries total number of queries executed since startup
 * @param failedQueries total number of queries that failed since startup
 * @param fetchedRows number of rows fetched by the REPL since startup
 * @param cachedResults number of cached results since startup
 */
class QueryMetricsData(
    val activeQueries: Long,
    val executedQueries: Long,
    val failedQueries: Long,
    val fetchedRows: Long,
    val cachedResults: Long)
