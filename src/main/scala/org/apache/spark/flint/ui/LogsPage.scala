package org.apache.spark.flint.ui

import java.text.SimpleDateFormat
import java.util.Locale
import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.ui._

class LogsPage(parent: LogsTab, messagesSupplier: LogMessagesSupplier) extends WebUIPage("") {
  require(parent != null, "parent must not be null")
  require(messagesSupplier != null, "messagesSupplier must not be null")

  private val timestampFormat = new ThreadLocal[SimpleDateFormat]() {
    override def initialValue() = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
  }

  override def render(request: HttpServletRequest): Seq[Node] = {
    val messages = Option(messagesSupplier())
    val content =
      messages match {
        case Some(messages) => generateContent(messages)
        case _ => <h4>No data available. Please try again, later.</h4>
      }

    UIUtils.headerSparkPage(request, "Flint Logs", content, parent)
  }

  private def generateContent(messages: Seq[LogMessage]): scala.xml.NodeSeq = {
    val logsTable =
      UIUtils.listingTable(
        messageHeaders, messageRow, messages, fixedWidth = false)

    val content =
      <h4 id="active">Log Entries (last {messages.size})</h4> ++ logsTable

    content
  }

  private def messageHeaders: Seq[String] =
    Seq("Timestamp", "Level", "Logger", "Message", "MDC", "Error")

  private def messageRow(row: LogMessage): scala.xml.Elem = {
    <tr>
      <td sorttable_customkey={row.timestamp.toEpochMilli.toString}>{timestampFormat.get.format(row.timestamp.toEpochMilli)}</td>
      <td>{row.level}</td>
      <td>{row.logger}</td>
      {detailCell(row.message, abbreviateLen = 100)}
      {detailCell(row.mdc, abbreviateLen = 25)}
      {
      if (row.throwable.isDefined) {
        detailCell(row.throwable.get, abbreviateLen = 25)
      } else {
        <td></td>
      }
      }
    </tr>
  }
}
