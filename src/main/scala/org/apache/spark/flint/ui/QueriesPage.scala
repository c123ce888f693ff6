package org.apache.spark.flint.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.{Elem, Node, NodeSeq}

import org.apache.spark.ui.{UIUtils, WebUIPage}

/**
 * Read-only Flint query UI.
 */
class QueriesPage(
        parent: QueriesTab,
        dataSupplier: QueriesUIDataSupplier,
        showSqlTester: Boolean) extends WebUIPage("") {

  require(parent != null, "parent must not be null")
  require(dataSupplier != null, "dataSupplier must not be null")

  override def render(request: HttpServletRequest): Seq[Node] = {
    val uiData = Option(dataSupplier.apply())

    val content =
      if (uiData.isDefined) {
        generateContent(uiData.get)
      } else {
        <h4>No data available. Please try again, later.</h4>
      }

    UIUtils.headerSparkPage(request, "Flint Queries", content, parent)
  }

  private def generateContent(uiData: QueriesUIData): Seq[Node] = {

    val summary: NodeSeq =
      <div>
        <ul class="unstyled">
          <li>
            <strong>Active Queries: </strong>{uiData.metrics.activeQueries}
          </li>
          <li>
            <strong>Executed Queries: </strong>{uiData.metrics.executedQueries}
          </li>
          <li>
            <strong>Failed Queries: </strong>{uiData.metrics.failedQueries}
          </li>
          <li>
            <strong>Fetched Rows: </strong>{UIUtils.formatNumber(uiData.metrics.fetchedRows)}
          </li>
          <li>
            <a href="../results"><strong>Cached Results: </strong>{UIUtils.formatNumber(uiData.metrics.cachedResults)}</a>
          </li>
        </ul>
      </div> ++ {
        if (showSqlTester) {
          <div>
            Try the <a href="sql-tester">SQL Tester</a>
          </div>
        } else {
          <div></div>
        }
      }

    val content =
      summary ++
      <h4>Active Queries ({uiData.active.size})</h4> ++
        activeQueryTable(uiData.active) ++
      <h4>Completed Queries (last {uiData.completed.size})</h4> ++
        completedQueryTable(uiData.completed) ++
      <h4>Failed Queries (last {uiData.failed.size})</h4> ++
        failedQueryTable(uiData.failed)

    content
  }

  private def activeQueryTable(details: Seq[QueryDetails]) = {
    UIUtils.listingTable(activeQueryHeaders, activeQueryRow, details, fixedWidth = false)
  }

  private def completedQueryTable(details: Seq[QueryDetails]) = {
    UIUtils.listingTable(completedQueryHeaders, completedQueryRow, details, fixedWidth = false)
  }

  private def failedQueryTable(details: Seq[QueryDetails]) = {
    UIUtils.listingTable(failedQueryHeaders, failedQueryRow, details, fixedWidth = false)
  }

  private def activeQueryHeaders: Seq[String] = Seq(
    "Request Id",
    "Execution Id(s)",
    "Query",
    "Started",
    "Duration")

  private def completedQueryHeaders: Seq[String] = Seq(
    "Request Id",
    "Execution Id(s)",
    "Query",
    "Started",
    "Stopped",
    "Duration",
    "Cache Info")

  private def failedQueryHeaders: Seq[String] = Seq(
    "Request Id",
    "Execution Id(s)",
    "Query",
    "Started",
    "Stopped",
    "Duration",
    "Error")

  private def activeQueryRow(row: QueryDetails): Elem = {
    val executionIdCell = {
      if (row.executionId.length > 0) {
        var idList: Seq[Node] = Nil
        for (id <- row.executionId) {
          idList ++= <a href={s"../SQL/execution?id=${id}"}>{id} </a>
        }
        idList
      } else {
        <i>unknown</i>
      }
    }

    <tr>
      <td>{row.requestId}</td>
      <td>{executionIdCell}</td>
      {detailCell(row.query, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
    </tr>
  }

  private def completedQueryRow(row: QueryDetails): Elem = {
    val executionIdCell = {
      if (row.executionId.length > 0) {
        var idList: Seq[Node] = Nil
        for (id <- row.executionId) {
          idList ++= <a href={s"../SQL/execution?id=${id}"}>{id} </a>
        }
        idList
      } else {
        <i>unknown</i>
      }
    }

    <tr>
      <td>{row.requestId}</td>
      <td>{executionIdCell}</td>
      {detailCell(row.query, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      {if (row.stopped.isDefined) {
        <td sorttable_customkey={row.stopped.get.toEpochMilli.toString}>{UIUtils.formatDate(row.stopped.get.toEpochMilli)}</td>
      } else {
        <td></td>
      }}
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
      {if (row.cacheInfo.isDefined) {
        detailCell(row.cacheInfo.get, 20)
      } else {
        <td></td>
      }}
    </tr>
  }

  private def failedQueryRow(row: QueryDetails): Elem = {
    val executionIdCell = {
      if (row.executionId.length > 0) {
        var idList: Seq[Node] = Nil
        for (id <- row.executionId) {
          idList ++= <a href={s"../SQL/execution?id=${id}"}>{id} </a>
        }
        idList
      } else {
        <i>unknown</i>
      }
    }

    <tr>
      <td>{row.requestId}</td>
      <td>{executionIdCell}</td>
      {detailCell(row.query, 30)}
      <td sorttable_customkey={row.started.toEpochMilli.toString}>{UIUtils.formatDate(row.started.toEpochMilli)}</td>
      {if (row.stopped.isDefined) {
        <td sorttable_customkey={row.stopped.get.toEpochMilli.toString}>{UIUtils.formatDate(row.stopped.get.toEpochMilli)}</td>
      } else {
        <td></td>
      }}
      <td sorttable_customkey={row.elapsedTime.toMillis.toString}>{UIUtils.formatDurationVerbose(row.elapsedTime.toMillis)}</td>
      {if (row.error.isDefined) {
        detailCell(row.error.get, 30)
      } else {
        <td></td>
      }}
    </tr>
  }
}
