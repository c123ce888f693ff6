package org.apache.spark.flint.ui

import java.time.{Duration, Instant}
import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.ui.{SparkUI, SparkUITab, UIUtils, WebUIPage}
import org.apache.spark.util.Utils

class DatasetsTab(parent: SparkUI, dataSupplier: DatasetsUIDataSupplier)
    extends SparkUITab(parent, "datasets") {
  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  attachPage(new DatasetsPage(this, dataSupplier))
}

class DatasetsPage(parent: DatasetsTab, dataSupplier: DatasetsUIDataSupplier)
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
    UIUtils.headerSparkPage(request, "Flint Datasets", content, parent)
  }

  private def generateContent(uiData: DatasetsUIData): Seq[Node] = {
    val summary: Seq[Node] =
      <div>
        <ul class="unstyled">
          <li>
            <strong>Active Datasets: </strong>{uiData.metrics.activeDatasets}
          </li>
          <li>
            <strong>Cached Datasets: </strong>{uiData.metrics.cachedDatasets}
          </li>
          <li>
            <strong>Cached Rows: </strong>{uiData.metrics.cachedRows}
          </li>
          <li>
            <strong>Cache Disk Size: </strong>{Utils.bytesToString(uiData.metrics.diskSizeBytes)}
          </li>
          <li>
            <strong>Cache Memory Size: </strong>{Utils.bytesToString(uiData.metrics.memSizeBytes)}
          </li>
        </ul>
      </div>

    val detailsTable =
      UIUtils.listingTable(datasetHeaders, datasetRow, uiData.details, false)

    val content =
        summary ++
        <h4 id="active">Active Datasets ({uiData.details.size})</h4> ++ detailsTable
    content
  }

  private def datasetHeaders = Seq(
    "Name",
    "Spec",
    "Cache Opts",
    "Schema",
    "Cached",
    "Partitions",
    "Columns",
    "Rows",
    "Size",
    "Queries",
    "Created",
    "Touched",
    "Idle Time")

  private def datasetRow(row: DatasetDetails) = {
    <tr>
      { detailCell(row.name, 30) }
      { detailCell(row.spec, 25) }
      { detailCell(row.cacheOpts, 20) }
      { detailCell(row.schema, 20) }
      <td>{row.cached}</td>
      <td>{row.partitions}</td>
      <td sorttable_customkey={row.columnCount.toString}>{UIUtils.formatNumber(row.columnCount)}</td>
      <td sorttable_customkey={row.rowCount.toString}>{
        if (row.rowCount >= 0) {
          UIUtils.formatNumber(row.rowCount)
        } else {
          <i>unknown</i>
        }
      }</td>
      <td sorttable_customkey={row.sizeBytes.toString}>{Utils.bytesToString(row.sizeBytes)}</td>
      <td sorttable_customkey={row.queryCount.toString}>{UIUtils.formatNumber(row.queryCount)}</td>
      <td sorttable_customkey={row.created.toEpochMilli.toString}>{UIUtils.formatDate(row.created.toEpochMilli)}</td>
      <td sorttable_customkey={row.touched.toEpochMilli.toString}>{UIUtils.formatDate(row.touched.toEpochMilli)}</td>
      <td sorttable_customkey={row.idleTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.idleTime.toMillis)}</td>
    </tr>
  }
}

/**
 * Holds the data content for the Flint UI page.
 */
class DatasetsUIData(
    val metrics: DatasetMetricsData,
    val details: Seq[DatasetDetails]) {
  require(metrics != null, "metrics must not be null")
  require(details != null, "details must not be null")
}

/**
 * Holds metrics information for the Flint UI page.
 */
class DatasetMetricsData(
    val activeDatasets: Int,
    val cachedDatasets: Int,
    val cachedRows: Long,
    val diskSizeBytes: Long,
    val memSizeBytes: Long)

/**
 * Holds information about a Flint dataset for the Flint UI page.
 */
class DatasetDetails(
    val name: String,
    val spec: String,
    val cacheOpts: String,
    val schema: String,
    val cached: Boolean,
    val partitions: Int,
    val columnCount: Int,
    val rowCount: Long,
    val sizeBytes: Long,
    val touchCount: Long,
    val queryCount: Long,
    val created: Instant,
    val refreshed: Instant,
    val touched: Instant) {
  require(name != null, "name must not be null")
  require(spec != null, "desc must not be null")
  require(schema != null, "schema must not be null")
  require(created != null, "created must not be null")
  require(refreshed != null, "refreshed must not be null")
  require(touched != null, "lastTouched must not be null")

  def idleTime(): Duration = {
    Duration.between(touched, Instant.now)
  }
}
