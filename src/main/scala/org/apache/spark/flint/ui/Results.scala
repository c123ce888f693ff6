package org.apache.spark.flint.ui

import java.time.{Duration, Instant}
import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.ui.{SparkUI, SparkUITab, UIUtils, WebUIPage}
import org.apache.spark.util.Utils

class ResultsTab(parent: SparkUI, dataSupplier: CachedResultsUIDataSupplier)
    extends SparkUITab(parent, "results") {
  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  attachPage(new ResultsPage(this, dataSupplier))
}

class ResultsPage(parent: ResultsTab, dataSupplier: CachedResultsUIDataSupplier)
    extends WebUIPage("") {
  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  override def render(request: HttpServletRequest): Seq[Node] = {
    val uiData = Option(dataSupplier())

    val content =
      if (uiData.isDefined) {
        generateContent(uiData.get)
      } else {
        <h4>No data available. Please try again, later.</h4>
      }
    UIUtils.headerSparkPage(request, "Flint Cached Results", content, parent)
  }

  private def generateContent(uiData: CachedResultsUIData): Seq[Node] = {
    val metrics = uiData.metrics
    val summary: Seq[Node] =
      <div>
        <ul class="unstyled">
          <li>
            <strong>Cached Entries: </strong>{metrics.numEntries} / {metrics.maxEntries}
          </li>
          <li>
            <strong>Cached Rows: </strong>{metrics.numRows}
          </li>
          <li>
            <strong>Cache Disk Size: </strong>{Utils.bytesToString(metrics.diskSizeBytes)} / {Utils.bytesToString(metrics.maxDiskSizeBytes)}
          </li>
          <li>
            <strong>Cache Memory Size: </strong>{Utils.bytesToString(metrics.memSizeBytes)}
          </li>
          <li>
            <strong>Hits / Misses / Evictions: </strong>{metrics.hits} / {metrics.misses} / {metrics.evictions}
          </li>
        </ul>
      </div>

    summary ++
      <h4 id="valid">Valid Results ({uiData.valid.size})</h4> ++
      UIUtils.listingTable(resultHeaders, resultRow, uiData.valid, fixedWidth = false) ++
      <h4 id="invalid">Invalid Results ({uiData.invalid.size})</h4> ++
      UIUtils.listingTable(resultHeaders, resultRow, uiData.invalid, fixedWidth = false)
  }

  private def resultHeaders = Seq(
    "Query",
    "Columns",
    "Rows",
    "Size",
    "Cache Info",
    "Accesses",
    "Pins",
    "Created",
    "Accessed",
    "Idle Time")

  private def resultRow(row: CachedResultDetails) = {
    <tr>
      { detailCell(row.query, 30) }
      <td sorttable_customkey={row.columnCount.toString}>{UIUtils.formatNumber(row.columnCount)}</td>
      <td sorttable_customkey={row.rowCount.toString}>{UIUtils.formatNumber(row.rowCount)}</td>
      <td sorttable_customkey={row.diskSizeBytes.toString}>{Utils.bytesToString(row.diskSizeBytes)}</td>
      { detailCell(row.cacheInfo, 20) }
      <td sorttable_customkey={row.accessCount.toString}>{UIUtils.formatNumber(row.accessCount)}</td>
      <td>{row.pinCount}</td>
      <td sorttable_customkey={row.created.toEpochMilli.toString}>{UIUtils.formatDate(row.created.toEpochMilli)}</td>
      <td sorttable_customkey={row.accessed.toEpochMilli.toString}>{UIUtils.formatDate(row.accessed.toEpochMilli)}</td>
      <td sorttable_customkey={row.idleTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.idleTime.toMillis)}</td>
    </tr>
  }
}

/**
 * Holds the data content for the Flint cached results UI page.
 */
class CachedResultsUIData(
    val metrics: CachedResultMetricsData,
    val valid: Seq[CachedResultDetails],
    val invalid: Seq[CachedResultDetails]) {
  require(metrics != null, "metrics must not be null")
  require(valid != null, "valid must not be null")
  require(invalid != null, "invalid must not be null")
}

/**
 * Holds result cache metrics and limits for the Flint cached results UI page.
 */
class CachedResultMetricsData(
    val numEntries: Long,
    val maxEntries: Long,
    val numRows: Long,
    val diskSizeBytes: Long,
    val maxDiskSizeBytes: Long,
    val memSizeBytes: Long,
    val hits: Long,
    val misses: Long,
    val evictions: Long)

/**
 * Holds information about a cached query result for the Flint cached results UI page.
 */
class CachedResultDetails(
    val query: String,
    val columnCount: Int,
    val rowCount: Long,
    val diskSizeBytes: Long,
    val cacheInfo: String,
    val accessCount: Long,
    val pinCount: Int,
    val created: Instant,
    val accessed: Instant) {
  require(query != null, "query must not be null")
  require(cacheInfo != null, "cacheInfo must not be null")
  require(created != null, "created must not be null")
  require(accessed != null, "accessed must not be null")

  def idleTime(): Duration = {
    Duration.between(accessed, Instant.now)
  }
}
