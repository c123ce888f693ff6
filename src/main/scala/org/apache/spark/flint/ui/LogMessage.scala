package org.apache.spark.flint.ui

import java.time.Instant

/**
 * Holds a captured log entry for the Flint logs UI page.
 */
class LogMessage(
    val timestamp: Instant,
    val level: String,
    val logger: String,
    val message: String,
    val thread: String,
    val mdc: String,
    val throwable: Option[String]) {
  require(timestamp != null, "timestamp must not be null")
  require(message != null, "message must not be null")
  require(mdc != null, "mdc must not be null")
  require(throwable != null, "throwable must not be null")
}
