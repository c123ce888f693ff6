package org.apache.spark.flint.ui

import org.apache.spark.ui.{SparkUI, SparkUITab}

/**
 * Spark UI tab for Flint queries.
 *
 * @param parent parent Spark UI
 * @param dataSupplier supplies query data to display
 * @param showSqlTester whether to attach the SQL tester page
 * @param sqlExecutor executes SQL statements for the SQL tester page
 */
class QueriesTab(
    parent: SparkUI,
    dataSupplier: QueriesUIDataSupplier,
    showSqlTester: Boolean,
    sqlExecutor: SqlTesterExecutor) extends SparkUITab(parent, "queries") {

  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  // The empty path prefix makes this page the tab's landing page.
  attachPage(new QueriesPage(this, dataSupplier, showSqlTester))

  // sqlExecutor is used only here, so it matters only when the tester page is shown.
  if (showSqlTester) {
    attachPage(new SqlTesterPage(this, sqlExecutor))
  }
}
