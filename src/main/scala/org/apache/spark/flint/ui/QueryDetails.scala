package org.apache.spark.flint.ui

import java.time.{Duration, Instant}

/**
 * Basic query information provided by the REPL.
 *
 * @param requestId Flint REPL request id
 * @param executionId Spark SQL execution id(s); may be empty
 * @param query query string
 * @param started query start time
 * @param stopped query stop time (for failed or completed queries only)
 * @param cacheInfo information about cached results (for completed queries only)
 * @param error error details (for failed queries only)
 */
class QueryDetails(
    val requestId: String,
    val executionId: Array[String],
    val query: String,
    val started: Instant,
    val stopped: Option[Instant],
    val cacheInfo: Option[String],
    val error: Option[String]) {

  /**
   * @return elapsed time for the query; relative to now if the query hasn't stopped.
   */
  def elapsedTime(): Duration = Duration.between(started, stopped.getOrElse(Instant.now))

  require(requestId != null, "requestId must not be null")
  // An empty array is allowed and renders as "unknown"; only null is rejected.
  require(executionId != null, "executionId must not be null")
  require(query != null, "query must not be null")
  require(started != null, "started must not be null")
  // An absent time or detail must be None, not null: elapsedTime and the row renderers call
  // getOrElse, isDefined and get on these.
  require(stopped != null, "stopped must not be null")
  require(cacheInfo != null, "cacheInfo must not be null")
  require(error != null, "error must not be null")
}
