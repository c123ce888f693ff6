package org.apache.spark.flint.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.ui._

class SqlTesterPage(parent: QueriesTab, sqlExecutor: SqlTesterExecutor)
  extends WebUIPage("sql-tester") {
  require(parent != null, "parent must not be null")
  require(sqlExecutor != null, "sqlExecutor must not be null")

  override def render(request: HttpServletRequest): Seq[Node] = {
    val sqlParam = Option(request.getParameter("sql"))
    val executeParam = Option(request.getParameter("execute"))
    val content =
      <h4>SQL Query</h4><div>
                    <form action="">
                      Enter a SQL query below, then hit the Submit button to view the result.<br/>
                      <textarea name="sql" rows="20" cols="200" style="margin: 0px 0px 10px; width: 600px; height: 200px;">{sqlParam.getOrElse("select * from foo")}</textarea><br/>
                      <input type="hidden" name="execute" value="true"/>
                      <button type="submit">Submit</button>
                    </form>
                  </div> ++ {
        if (executeParam.isDefined && sqlParam.isDefined) {
          renderQueryResult(sqlParam.get)
        } else {
          <div></div>
        }
      }

    UIUtils.headerSparkPage(request, "Flint SQL Tester", content, parent)
  }

  private def renderQueryResult(sql: String): Seq[Node] = {
    val result = sqlExecutor(sql)

    <div>
                    <h4>Query Result</h4>
                    <strong>Schema: </strong><pre>{result._1}</pre><br/>
                    <strong>Rows: </strong><br/>
                    <pre>{result._2}</pre>
                  </div>
  }
}
