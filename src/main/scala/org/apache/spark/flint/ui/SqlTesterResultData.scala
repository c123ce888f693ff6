/*
 * Holds a query result as column headers, column type names and rows of string cells.
 */
package org.apache.spark.flint.ui

class SqlTesterResultData(
                           val headers: Seq[String],
                           val dataTypes: Seq[String],
                           val rows: Seq[Seq[String]])
