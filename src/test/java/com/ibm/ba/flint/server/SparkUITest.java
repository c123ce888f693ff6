/*
 * Sends requests through Thrift clients to the shared server, then fetches the Spark UI pages over
 * HTTP. It checks that the custom queries, logs, requests, datasets and results tabs show those
 * requests, that these tabs and an environment component are attached, and that completed
 * executions carry numeric execution ids. Because the tabs learn of events asynchronously, pages
 * are polled with await until a predicate holds. The section and rows helpers then cut a page down
 * to the HTML table rows under one heading that contain a given text. The base UI URL is read once
 * before all tests.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.spark.SparkEnv;
import org.apache.spark.ui.SparkUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.server.bus.Message;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.bus.MessageListener;
import com.ibm.ba.flint.server.collation.CollationManagerLifeCycle;
import com.ibm.ba.flint.server.query.QueryEvents;
import com.ibm.ba.flint.server.ui.DatasetsUI;
import com.ibm.ba.flint.server.ui.LogsUI;
import com.ibm.ba.flint.server.ui.QueriesUI;
import com.ibm.ba.flint.server.ui.RequestsUI;
import com.ibm.ba.flint.server.ui.ResultsUI;
import com.ibm.ba.flint.spark.SparkEnvComponent;
import com.ibm.ba.flint.spark.SparkUIComponent;
import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;

/**
 * The Spark UI tabs (J45–J49), their attachment (J58) and the captured execution ids (J59), read
 * over HTTP from the shared server's Spark UI after the matching Thrift calls. Runs first, before
 * any configureLogLevels drops the Logs tab's appender (L4).
 */
@Order(1)
class SparkUITest {

	/**
	 * Redirects are followed, so a path the UI redirects still ends in the 200 that page asserts.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	private static String url;

	@BeforeAll
	static void connect() throws Exception {
		url = TestServer.get().flintEnv().getSparkSession().sparkContext().uiWebUrl().get();
	}

	/**
	 * Any status other than 200 fails the test at once, with the path as the message.
	 */
	private static String page(String path) throws Exception {
		HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url + path)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	/** Polls the page until it passes the test (the tabs learn of events through the bus). */
	private static String await(String path, Predicate<String> test) throws Exception {
		// Polls every 200 ms for up to 30 seconds; after the deadline the predicate is asserted
		// once more, so a timeout fails with the last body as the message.
		long end = System.currentTimeMillis() + 30_000;
		String body = page(path);
		while (!test.test(body) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			body = page(path);
		}
		assertTrue(test.test(body), body);
		return body;
	}

	/** The part of the page from the heading, e.g. "Failed Queries (2)", to the next heading. */
	private static String section(String page, String heading) {
		// Headings are the name followed by a count in parentheses, so matching on " (" skips
		// other mentions of the name. A missing heading gives -1 and an empty section. The end is
		// searched from from + 1 so the section's own heading is not found again, and with no
		// later h4 the section runs to the end of the page.
		int from = page.indexOf(heading + " (");
		int to = page.indexOf("<h4", from + 1);
		return from < 0 ? "" : page.substring(from, to < 0 ? page.length() : to);
	}

	/** The table rows of the section that hold the text. */
	private static List<String> rows(String page, String heading, String text) {
		// Splitting on "<tr" leaves the text before the first row as element 0, which skip(1)
		// drops; each remaining piece is one row's HTML up to the next row.
		return Arrays.stream(section(page, heading).split("<tr")).skip(1).filter(row -> row.contains(text))
				.collect(Collectors.toList());
	}

	private static DatasetSpec csv(String name) throws Exception {
		// Writes a two-row CSV with header a,b into the test directory and describes it as a
		// dataset under the given name.
		String path = TestServer.write(name + ".csv", "a,b\n1,x\n2,y\n").toString();
		return new DatasetSpec(name, AnySource.csv(new CsvSource(List.of(path)).setHeader(true)));
	}

	@Test
	void j45_queriesTabAndSqlTester() throws Exception {
		try (TestClient client = TestServer.client()) {
			client.query().executeSqlToResultSet("SELECT 45 AS j45", 0, null);
		}
		String page = await("/queries/", p -> !rows(p, "Completed Queries", "j45").isEmpty());
		// The row must link its numeric execution id to the Spark SQL execution page.
		assertTrue(rows(page, "Completed Queries", "j45").get(0).matches("(?s).*execution\\?id=\\d+\">\\d+ <.*"), page);
		// The SQL tester renders results as Spark's text table, so "|  1|" is the single value
		// cell of "select 1".
		assertTrue(page("/queries/sql-tester?sql=select%201&execute=true").contains("|  1|"));
	}

	@Test
	void j46_logsTab() throws Exception {
		try (TestClient client = TestServer.client()) {
			client.query().executeSqlToResultSet("SELECT 46 AS j46", 0, null);
		}
		String row = rows(await("/logs/", p -> !rows(p, "Log Entries", "j46").isEmpty()), "Log Entries", "j46").get(0);
		// The log entry must show its level, the handler that logged it and the request id from
		// the MDC.
		assertTrue(row.contains("INFO") && row.contains("QueryServiceHandler") && row.contains("flintRequestId"), row);
	}

	@Test
	void j47_requestsTab() throws Exception {
		// Client b cancels by client a's connection id; the loop retries until the busy job is
		// running and the cancel finds it, and a canceled job returns false.
		try (TestClient a = TestServer.client(); TestClient b = TestServer.client()) {
			long id = a.core().getClientId();
			CompletableFuture<Boolean> busy = a.busyJob(60);
			while (!busy.isDone() && !b.core().cancelByClientId(id)) {
				Thread.sleep(100);
			}
			assertFalse(busy.get(30, TimeUnit.SECONDS));
		}
		// Both a canceled busy job and a completed cache-off SQL request must appear in their
		// sections.
		await("/requests/", p -> !rows(p, "Canceled Requests", "LAUNCH_BUSY_SPARK_JOB").isEmpty()
				&& !rows(p, "Completed Requests", "EXECUTE_SQL_TO_RESULT_SET_CACHE_OFF").isEmpty());
	}

	@Test
	void j48_datasetsTab() throws Exception {
		try (TestClient client = TestServer.client()) {
			client.dataset().prepareDataset(csv("ui48"), new CacheOptions());
			// Exactly one active row for the name, and none after removal, shows that the tab
			// follows both events.
			await("/datasets/", p -> rows(p, "Active Datasets", "ui48").size() == 1);
			client.dataset().removeDataset("ui48");
			await("/datasets/", p -> rows(p, "Active Datasets", "ui48").isEmpty());
		}
	}

	@Test
	void j49_resultsTab() throws Exception {
		try (TestClient client = TestServer.client()) {
			client.dataset().prepareDataset(csv("ui49"), new CacheOptions());
			client.query().executeSqlToResultSet("SELECT a FROM ui49", 0, null);
			await("/results/", p -> rows(p, "Valid Results", "FROM ui49").size() == 1);
			// Refreshing the dataset must invalidate its cached result, which then leaves the
			// Valid Results section.
			client.dataset().refreshDataset("ui49");
			await("/results/", p -> rows(p, "Valid Results", "FROM ui49").isEmpty());
		}
	}

	/** Failed, timed-out requests and bad SQL in the SQL Tester show with their errors. */
	@Test
	void j45_j47_failuresShownWithError() throws Exception {
		try (TestClient client = TestServer.client()) {
			// The AnalysisException is expected and ignored; only the way the failure is shown
			// matters here.
			try {
				client.query().executeSqlToResultSet("SELECT * FROM no_such_ui45", 0, null);
			} catch (AnalysisException expected) {
			}
			// A 1-second request timeout against a 10-second busy job makes the request time out,
			// which the call reports as false.
			client.context.put("request.timeoutSeconds", "1");
			assertFalse(client.testing().launchBusySparkJob(10));
		}
		String page = await("/queries/", p -> !rows(p, "Failed Queries", "no_such_ui45").isEmpty());
		assertTrue(rows(page, "Failed Queries", "no_such_ui45").get(0).contains("TABLE_OR_VIEW_NOT_FOUND"), page);
		page = await("/requests/", p -> !rows(p, "Failed Requests", "no_such_ui45").isEmpty()
				&& !rows(p, "Timed-Out Requests", "LAUNCH_BUSY_SPARK_JOB").isEmpty());
		assertTrue(rows(page, "Failed Requests", "no_such_ui45").get(0).contains("TABLE_OR_VIEW_NOT_FOUND"), page);
		page = page("/queries/sql-tester?sql=select%20*%20from%20no_such_ui45&execute=true");
		// The tester escapes its output as HTML, so the placeholder appears as &lt;unavailable&gt;
		// next to the error class.
		assertTrue(page.contains("&lt;unavailable&gt;") && page.contains("TABLE_OR_VIEW_NOT_FOUND"), page);
	}

	@Test
	void j58_uiAndEnvComponents() throws Exception {
		SparkUI ui = TestServer.get().flintEnv().getSparkSession().sparkContext().ui().get();
		// Each custom tab must be registered on the live SparkUI, and the collation life cycle
		// must be attached to SparkEnv with a manager set.
		for (Class<? extends SparkUIComponent> type : List.of(RequestsUI.class, DatasetsUI.class, QueriesUI.class,
				ResultsUI.class, LogsUI.class)) {
			assertTrue(SparkUIComponent.get(ui, type).isPresent(), type.getName());
		}
		assertTrue(SparkEnvComponent.get(SparkEnv.get(), CollationManagerLifeCycle.class).get()
				.getCollationManager() != null);
	}

	@Test
	void j59_executionIdsCaptured() throws Exception {
		LinkedBlockingQueue<QueryEvents.ExecutionCompleted> events = new LinkedBlockingQueue<>();
		// Only ExecutionCompleted messages reach the queue; every other message on the bus is
		// filtered out.
		MessageListener<Message> listener = MessageFilters.filterByType(events::add, QueryEvents.ExecutionCompleted.class);
		TestServer.get().flintEnv().getMessageBus().addListener(listener);
		try (TestClient client = TestServer.client()) {
			client.query().executeSqlToResultSet("SELECT 59 AS j59", 0, null);
		}
		QueryEvents.ExecutionCompleted event;
		// Events from other queries may arrive first and are skipped until the one for this query;
		// if nothing arrives within 30 seconds, poll returns null and the test fails.
		do {
			event = events.poll(30, TimeUnit.SECONDS);
		} while (!event.getResult().getQuery().toString().contains("j59"));
		// At least one execution id must be present, and the first must be all digits.
		assertTrue(event.getExecutionId().length > 0 && event.getExecutionId()[0].matches("\\d+"),
				Arrays.toString(event.getExecutionId()));
		TestServer.get().flintEnv().getMessageBus().removeListener(listener);
	}
}
