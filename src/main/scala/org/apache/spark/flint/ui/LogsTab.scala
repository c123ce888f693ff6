/*
 * Adds a "logs" tab to the Spark UI and attaches a LogsPage that lists entries from the given
 * message supplier.
 */
package org.apache.spark.flint.ui

import org.apache.spark.ui.{SparkUI, SparkUITab}

class LogsTab(parent: SparkUI, messagesSupplier: LogMessagesSupplier)
  extends SparkUITab(parent, "logs") {
  require(parent != null, "parent must not be null")
  require(messagesSupplier != null, "dataSupplier must not be null")

  attachPage(new LogsPage(this, messagesSupplier))
}
