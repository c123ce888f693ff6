package org.apache.spark.flint

import org.apache.commons.lang3.StringUtils

package object ui {
  type DatasetsUIDataSupplier = () => DatasetsUIData
  type RequestsUIDataSupplier = () => RequestsUIData
  type QueriesUIDataSupplier = () => QueriesUIData
  type CachedResultsUIDataSupplier = () => CachedResultsUIData
  type LogMessagesSupplier = () => Seq[LogMessage]
  type SqlTesterExecutor = (String => (String, String))

  /**
   * Converts a duration in nanoseconds to milliseconds.
   * @param nanos
   *   the value in nanoseconds
   * @return
   *   the value in milliseconds
   */
  def nanosToMillis(nanos: Long): Long = nanos / 1000000

  /**
   * A helper function to render a table cell that may contain long content. For short content, a
   * cell with the text is returned. For longer content, an abbreviated version is rendered with a
   * +details link to display the full content. The full contents are initially hidden (rendered
   * in a div element with the `collapsed` class), and are made visible when the +details link is
   * clicked.
   * @param value
   *   the contents to render
   * @param abbreviateLen
   *   length threshold to abbreviate the content. A value <= 0 renders no summary.
   * @return
   *   a table cell
   */
  def detailCell(value: String, abbreviateLen: Int): Seq[scala.xml.Node] = {
    val summary = if (abbreviateLen > 0) {
      StringUtils.abbreviate(value, abbreviateLen)
    } else {
      ""
    }

    val details = if (summary.length < value.length) {
      <span class="expand-details" onclick="this.parentNode.querySelector('.stacktrace-details').classList.toggle('collapsed')">
        +details
      </span> ++
        <div class="stacktrace-details collapsed">
          <pre>{value}</pre>
        </div>
    } else {
      ""
    }

    <td>{if (!summary.isEmpty) summary else ""}{details}</td>
  }
}
