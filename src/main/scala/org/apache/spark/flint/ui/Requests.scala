package org.apache.spark.flint.ui

import java.time.{Duration, Instant}
import javax.servlet.http.HttpServletRequest

import com.codahale.metrics.Snapshot
import org.apache.spark.ui.{SparkUI, SparkUITab, UIUtils, WebUIPage}

import scala.xml.Node

class RequestsUIData(
                      val metrics: Map[String, RequestMetricsData],
                      val active: Seq[RequestDetails],
                      val completed: Seq[RequestDetails],
                      val failed: Seq[RequestDetails],
                      val timedOut: Seq[RequestDetails],
                      val canceled: Seq[RequestDetails]
                    ) {
  require(metrics != null, "metrics must not be null")
  require(active != null, "active must not be null")
  require(completed != null, "completed must not be null")
  require(failed != null, "failed must not be null")
  require(timedOut != null, "timedOut must not be null")
  require(canceled != null, "canceled must not be null")
}

class RequestMetricsData(
                          val active: Long,
                          val completed: Long,
                          val failed: Long,
                          val timedOut: Long,
                          val canceled: Long,
                          val meanRate: Double,
                          val oneMinuteRate: Double,
                          val fiveMinuteRate: Double,
                          val fifteenMinuteRate: Double,
                          val durationSnap: Snapshot
                        ) {
  require(durationSnap != null, "durationSnap must not be null")
}

class RequestDetails(
                      val id: String,
                      val reqType: String,
                      val desc: String,
                      val contextualProps: String,
                      val started: Instant,
                      val stopped: Option[Instant],
                      val error: Option[String]
                    ) {
  require(id != null, "id must not be null")
  require(reqType != null, "reqType must not be null")
  require(desc != null, "desc must not be null")
  require(contextualProps != null, "contextualProps must not be null")
  require(started != null, "started must not be null")
  require(stopped != null, "stopped must not be null")
  require(error != null, "error must not be null")

  // Requests that are still running are measured up to now
  def elapsedTime(): Duration = {
    Duration.between(started, stopped.getOrElse(Instant.now))
  }
}

class RequestsTab(parent: SparkUI, dataSupplier: RequestsUIDataSupplier) extends SparkUITab(parent, "requests") {
  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")
  attachPage(new RequestsPage(this, dataSupplier))
}

class RequestsPage(parent: RequestsTab, dataSupplier: RequestsUIDataSupplier) extends WebUIPage("") {
  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  override def render(request: HttpServletRequest): Seq[Node] = {
    val uiData = Option(dataSupplier())
    val content = if (uiData.isDefined) {
      generateContent(uiData.get)
    } else {
      <h4>No data available. Please try again, later.</h4>
    }
    UIUtils.headerSparkPage(request, "Flint Requests", content, parent)
  }

  private def generateContent(uiData: RequestsUIData): Seq[Node] = {
    <h4>Metrics</h4> ++
      metricTable(uiData.metrics) ++
      <h4>Active Requests ({uiData.active.size})</h4> ++
      activeRequestTable(uiData.active) ++
      <h4>Completed Requests (last {uiData.completed.size})</h4> ++
      completedRequestTable(uiData.completed) ++
      <h4>Failed Requests (last {uiData.failed.size})</h4> ++
      failedRequestTable(uiData.failed) ++
      <h4>Timed-Out Requests (last {uiData.timedOut.size})</h4> ++
      failedRequestTable(uiData.timedOut) ++
      <h4>Canceled Requests (last {uiData.canceled.size})</h4> ++
      failedRequestTable(uiData.canceled)
  }

  private def metricTable(metrics: Map[String, RequestMetricsData]): Seq[Node] = {
    UIUtils.listingTable(metricHeaders, metricRow, metrics, fixedWidth = false)
  }

  private def metricHeaders: Seq[String] = {
    Seq("Type", "Active", "Completed", "Failed", "Timed Out", "Canceled", "Mean Rate", "1, 5, 15-Minute Rate", "Mean Duration", "95th-Percentile Duration", "Max Duration")
  }

  // Rates are per second and shown per minute; durations are in nanoseconds
  private def metricRow(row: (String, RequestMetricsData)) = {
    <tr>
      <td>{row._1}</td>
      <td>{row._2.active}</td>
      <td sorttable_customkey={row._2.completed.toString}>{UIUtils.formatNumber(row._2.completed)}</td>
      <td sorttable_customkey={row._2.failed.toString}>{UIUtils.formatNumber(row._2.failed)}</td>
      <td sorttable_customkey={row._2.timedOut.toString}>{UIUtils.formatNumber(row._2.timedOut)}</td>
      <td sorttable_customkey={row._2.canceled.toString}>{UIUtils.formatNumber(row._2.canceled)}</td>
      <td sorttable_customkey={(100 * row._2.meanRate).toLong.toString}>{UIUtils.formatNumber(60 * row._2.meanRate)} req/min</td>
      <td sorttable_customkey={(100 * row._2.oneMinuteRate).toLong.toString}>{UIUtils.formatNumber(60 * row._2.oneMinuteRate)}, {UIUtils.formatNumber(60 * row._2.fiveMinuteRate)}, {UIUtils.formatNumber(60 * row._2.fifteenMinuteRate)} req/min</td>
      <td sorttable_customkey={(100 * row._2.durationSnap.getMean).toLong.toString}>{UIUtils.formatDuration(nanosToMillis(row._2.durationSnap.getMean.toLong))}</td>
      <td sorttable_customkey={(100 * row._2.durationSnap.get95thPercentile()).toLong.toString}>{UIUtils.formatDuration(nanosToMillis(row._2.durationSnap.get95thPercentile.toLong))}</td>
      <td sorttable_customkey={row._2.durationSnap.getMax.toString}>{UIUtils.formatDuration(nanosToMillis(row._2.durationSnap.getMax))}</td>
    </tr>
  }

  private def activeRequestTable(details: Seq[RequestDetails]) = {
    UIUtils.listingTable(activeRequestHeaders, activeRequestRow, details, fixedWidth = false)
  }

  private def completedRequestTable(details: Seq[RequestDetails]) = {
    UIUtils.listingTable(completedRequestHeaders, completedRequestRow, details, fixedWidth = false)
  }

  private def failedRequestTable(details: Seq[RequestDetails]) = {
    UIUtils.listingTable(failedRequestHeaders, failedRequestRow, details, fixedWidth = false)
  }

  private def activeRequestHeaders = {
    Seq("Request Id", "Type", "Description", "Contextual Props", "Started", "Duration")
  }

  private def completedRequestHeaders = {
    Seq("Request Id", "Type", "Description", "Contextual Props", "Started", "Stopped", "Duration")
  }

  private def failedRequestHeaders = {
    Seq("Request Id", "Type", "Description", "Contextual Props", "Started", "Stopped", "Duration", "Error")
  }

  private def activeRequestRow(row: RequestDetails) = {
    <tr>
      <td>{row.id}</td>
      <td>{row.reqType}</td>
      {detailCell(row.desc, 30)}
      {detailCell(row.contextualProps, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
    </tr>
  }

  private def completedRequestRow(row: RequestDetails) = {
    <tr>
      <td>{row.id}</td>
      <td>{row.reqType}</td>
      {detailCell(row.desc, 30)}
      {detailCell(row.contextualProps, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      {if (row.stopped.isDefined) {
        <td sorttable_customkey={row.stopped.get.toEpochMilli.toString}>{UIUtils.formatDate(row.stopped.get.toEpochMilli)}</td>
      } else {<td></td>}}
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
    </tr>
  }

  private def failedRequestRow(row: RequestDetails) = {
    <tr>
      <td>{row.id}</td>
      <td>{row.reqType}</td>
      {detailCell(row.desc, 30)}
      {detailCell(row.contextualProps, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      {if (row.stopped.isDefined) {
        <td sorttable_customkey={row.stopped.get.toEpochMilli.toString}>{UIUtils.formatDate(row.stopped.get.toEpochMilli)}</td>
      } else {<td></td>}}
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
      {if (row.error.isDefined) {
        detailCell(row.error.get, 30)
      } else {<td></td>}}
    </tr>
  }
}
