/*
 * Exercises the dataset service of the shared server end to end. Each test prepares datasets over
 * Thrift, then checks them through the dataset calls and through SQL counts run by the query
 * client. The static clients open once before all tests and close after them. Tests run in
 * method-name order, so both j17 tests run before j18. Helpers write small CSV inputs, wrap
 * prepareDataset, build cache options, read one count cell and poll a condition until a deadline.
 * Tests that depend on server timers, such as idle expiry and asynchronous invalidation, poll
 * instead of sleeping a fixed time.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.dataset.AnalyzeOptions;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.CacheStrategy;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.dataset.FieldStats;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;
import com.ibm.ba.flint.thrift.sources.GenericSource;
import com.ibm.ba.flint.thrift.sources.JdbcSource;
import com.ibm.ba.flint.thrift.sources.JsonSource;
import com.ibm.ba.flint.thrift.sources.OrcSource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import com.ibm.ba.flint.thrift.sources.SqlSource;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.types.ResultSet;

/** DatasetService jobs J17–J23 against the shared server. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class DatasetServiceTest {

	/**
	 * One connection for the whole class. ds and query are taken from it in connect and used by
	 * every test, and disconnect closes it after all tests.
	 */
	private static TestClient client;
	private static DatasetService.Client ds;
	private static QueryService.Client query;

	@BeforeAll
	static void connect() throws Exception {
		client = TestServer.client();
		ds = client.dataset();
		query = client.query();
	}

	@AfterAll
	static void disconnect() {
		client.close();
	}

	private static AnySource csv(String file) throws Exception {
		// Each call rewrites the named file with a header and two rows (ids 1 and 2, names a and
		// b), so every dataset built from it counts 2 rows.
		String path = TestServer.write(file, "id,name\n1,a\n2,b\n").toString();
		// The header flag turns the first line into column names, and schema inference types id as
		// an integer; j17 checks the resulting [id:INT, name:STRING].
		return AnySource.csv(new CsvSource().setPaths(Collections.singletonList(path)).setHeader(true)
				.setInferSchema(true));
	}

	/**
	 * The spec sets only name, source and idle seconds. A null opts is passed through as is, as
	 * j17 does for every source but CSV.
	 */
	private static void prepare(String name, AnySource source, int idle, CacheOptions opts) throws Exception {
		ds.prepareDataset(new DatasetSpec().setName(name).setSource(source).setIdleSeconds(idle), opts);
	}

	private static CacheOptions opts(CacheStrategy strategy, CacheLevel level, int idle) {
		return new CacheOptions().setStrategy(strategy).setLevel(level).setIdleSeconds(idle);
	}

	/**
	 * Cache options with caching turned off, shared by many tests.
	 */
	private static final CacheOptions OFF = new CacheOptions().setStrategy(CacheStrategy.OFF);

	/**
	 * Returns the first column of the first row as a long, so the SQL must yield one numeric cell
	 * such as count(*). With resultCache true, the answer may come from the server's result cache,
	 * which j19 and j21 rely on. With false, the cache-off variant is used, so the count reflects
	 * current data.
	 */
	private static long count(String sql, boolean resultCache) throws Exception {
		ResultSet rs = resultCache ? query.executeSqlToResultSet(sql, 60, null)
				: query.executeSqlToResultSetCacheOFF(sql, 60, null);
		return rs.getRows().get(0).getValues().get(0).getLongValue();
	}

	private static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls every half second and fails once the deadline passes; for example, 30 seconds
		// allows about 60 checks. A condition that is already true passes at once, and an
		// exception thrown by the condition ends the wait.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
			Thread.sleep(500);
		}
	}

	/**
	 * Only NoSuchDatasetException means absent; any other error from getDataset propagates.
	 */
	private static boolean exists(String name) throws Exception {
		try {
			ds.getDataset(name);
			return true;
		} catch (NoSuchDatasetException ex) {
			return false;
		}
	}

	@Test
	void j17_prepareDatasetFromEachSource() throws Exception {
		// Builds one input per source kind, each holding the same two rows: a two-line JSON file,
		// Parquet and ORC written through the server's own Spark session, and an in-memory H2
		// table.
		List<String> one = Collections.singletonList(TestServer.write("ds17.json",
				"{\"id\":1,\"name\":\"a\"}\n{\"id\":2,\"name\":\"b\"}\n").toString());
		SparkSession spark = TestServer.get().flintEnv().getSparkSession();
		String parquet = TestServer.DIR.resolve("ds17.parquet").toString();
		String orc = TestServer.DIR.resolve("ds17.orc").toString();
		spark.sql("SELECT 1 AS id, 'a' AS name UNION ALL SELECT 2, 'b'").write().parquet(parquet);
		spark.read().parquet(parquet).write().orc(orc);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes,
		// so the server's JDBC source can still read the table.
		String url = "jdbc:h2:mem:ds17;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("CREATE TABLE people(id INT, name VARCHAR(10));"
					+ "INSERT INTO people VALUES (1, 'a'), (2, 'b')");
		}

		AnySource csv = csv("ds17.csv");
		// Prepared first because ds17_sql reads from ds17_csv. The backquoted name must resolve to
		// the same dataset that the later unquoted lookups and the touch check use.
		prepare("`ds17_csv`", csv, 600, OFF);
		// Map.of gives no iteration order, so the SQL source may be prepared at any point among
		// these. That is fine because it depends only on the CSV dataset prepared above.
		Map<String, AnySource> sources = Map.of(
				"ds17_json", AnySource.json(new JsonSource().setPaths(one)),
				"ds17_parquet", AnySource.parquet(new ParquetSource().setPaths(Arrays.asList(parquet))),
				"ds17_orc", AnySource.orc(new OrcSource().setPaths(Arrays.asList(orc))),
				"ds17_jdbc", AnySource.jdbc(new JdbcSource().setUrl(url).setTable("people")
						.setProperties(Map.of("user", "sa", "password", ""))),
				"ds17_sql", AnySource.sql(new SqlSource().setSql("SELECT * FROM ds17_csv")),
				"ds17_generic", AnySource.generic(new GenericSource().setFormat("json").setPaths(one)));
		for (Map.Entry<String, AnySource> e : sources.entrySet()) {
			// Null cache options are accepted here, unlike the null spec rejected in
			// j17_badSpecFails.
			prepare(e.getKey(), e.getValue(), 600, null);
		}
		for (String name : sources.keySet()) {
			// Filtering on name checks that the string column was read correctly in every format,
			// not just the row count. The source name serves as the failure message.
			assertEquals(2, count("SELECT count(*) FROM " + name + " WHERE name IN ('a', 'b')", false), name);
		}
		DatasetInfo info = ds.getDataset("ds17_csv");
		assertEquals("[id:INT, name:STRING]", info.getSchema().getFields().stream()
				.map(f -> f.getName() + ":" + f.getType()).collect(Collectors.toList()).toString());

		// the same spec and options only touch the dataset; another spec replaces it
		prepare("ds17_csv", csv, 600, OFF);
		// Compares against the count read before the repeat, so the check holds whatever touches
		// earlier steps made: exactly one more.
		assertEquals(info.getTouchCount() + 1, ds.getDataset("ds17_csv").getTouchCount());
		prepare("ds17_csv", AnySource.sql(new SqlSource().setSql("SELECT 7 AS x")), 600, OFF);
		// Succeeds only if the SQL source replaced the CSV one, since the CSV schema has no column
		// x.
		assertEquals(1, count("SELECT count(*) FROM ds17_csv WHERE x = 7", false));
	}

	@Test
	void j17_badSpecFails() throws Exception {
		// A null spec and a spec without a source are rejected as general errors, while a path
		// that does not exist fails Spark's analysis.
		assertThrows(GeneralException.class, () -> ds.prepareDataset(null, null));
		assertThrows(GeneralException.class, () -> ds.prepareDataset(new DatasetSpec().setName("ds17_nosrc"), OFF));
		String missing = TestServer.DIR.resolve("ds17_missing.csv").toString();
		assertThrows(AnalysisException.class, () -> prepare("ds17_badpath",
				AnySource.csv(new CsvSource().setPaths(Collections.singletonList(missing))), 600, OFF));
		// None of the failed prepares may leave a dataset behind.
		assertFalse(exists("ds17_nosrc") || exists("ds17_badpath"));
	}

	@Test
	void j18_cacheAndUncache() throws Exception {
		AnySource source = csv("ds18.csv");
		// FOREGROUND caching is complete when prepare returns, so the storage can be checked at
		// once: 2 rows in memory.
		prepare("ds18", source, 600, opts(CacheStrategy.FOREGROUND, CacheLevel.MEMORY_ONLY, 600));
		DatasetStorageInfo storage = ds.getDatasetStorage("ds18");
		assertEquals(2, storage.getNumCachedRows());
		assertTrue(storage.getMemSize() > 0);
		assertTrue(ds.getDataset("ds18").isCached());

		// The same spec with BACKGROUND and DISK_ONLY moves the cache asynchronously. The test
		// polls up to 30 s until both rows sit on disk and none in memory.
		prepare("ds18", source, 600, opts(CacheStrategy.BACKGROUND, CacheLevel.DISK_ONLY, 600));
		await(() -> {
			DatasetStorageInfo s = ds.getDatasetStorage("ds18");
			return s.getNumCachedRows() == 2 && s.getDiskSize() > 0 && s.getMemSize() == 0;
		}, 30);

		prepare("ds18", source, 600, OFF);
		// With caching off, the storage record equals a default-constructed Thrift struct.
		assertEquals(new DatasetStorageInfo(), ds.getDatasetStorage("ds18"));
		assertFalse(ds.getDataset("ds18").isCached());

		// the cache expires when idle; the dataset stays
		prepare("ds18", source, 600, opts(CacheStrategy.FOREGROUND, CacheLevel.MEMORY_ONLY, 2));
		// Here the cache idles out after 2 s while the dataset keeps 600 s, so only the cache
		// goes. The wait allows up to 70 s for the server to notice.
		assertTrue(ds.getDataset("ds18").isCached());
		await(() -> !ds.getDataset("ds18").isCached(), 70);
		// The dataset still answers queries after its cache is gone.
		assertEquals(2, count("SELECT count(*) FROM ds18", false));
	}

	@Test
	void j19_inspectDatasets() throws Exception {
		prepare("ds19", csv("ds19.csv"), 600, OFF);
		// Three distinct statements run with the result cache on. Each counts as one query against
		// ds19, giving the query count of 3 checked below.
		for (String sql : Arrays.asList("SELECT count(*) FROM ds19", "SELECT count(id) FROM ds19",
				"SELECT count(name) FROM ds19")) {
			assertEquals(2, count(sql, true));
		}
		DatasetInfo info = ds.getDataset("ds19");
		assertEquals(3, info.getQueryCount());
		assertEquals(CacheStrategy.OFF, info.getCacheOptions().getStrategy());
		assertEquals(600, info.getSpec().getIdleSeconds());
		// A size estimate is present even with caching off.
		assertTrue(info.getStats().getSizeInBytes() > 0);
		assertTrue(ds.getDatasets().stream().anyMatch(d -> d.getSpec().getName().equals("ds19")));

		// the cost-based optimizer estimates a union's column statistics only in part
		query.executeSqlToResultSetCacheOFF("SET spark.sql.cbo.enabled=true", 60, null);
		// The finally resets the setting, since the SET applies to the shared server's session and
		// would change plans in later tests.
		try {
			prepare("ds19_union", AnySource.sql(new SqlSource("SELECT * FROM range(3) UNION ALL SELECT * FROM range(2)")), 600, OFF);
			FieldStats id = ds.getDataset("ds19_union").getStats().getFields().get("id");
			// range(3) gives 0 to 2 and range(2) gives 0 to 1, so the union's max id is 2. Its
			// distinct count is not estimated and reads as -1.
			assertEquals(2, id.getMax().getLongValue());
			assertEquals(-1, id.getDistinctCount());
		} finally {
			query.executeSqlToResultSetCacheOFF("SET spark.sql.cbo.enabled=false", 60, null);
		}
	}

	@Test
	void j19_j22_unknownDatasetFails() throws Exception {
		// Every lookup by an unknown name throws NoSuchDatasetException, except touchDataset,
		// which reports false. An empty name is rejected as a general error.
		assertThrows(NoSuchDatasetException.class, () -> ds.getDataset("ds_nope"));
		assertThrows(NoSuchDatasetException.class, () -> ds.getDatasetStorage("ds_nope"));
		assertThrows(NoSuchDatasetException.class, () -> ds.refreshDataset("ds_nope"));
		assertThrows(NoSuchDatasetException.class, () -> ds.removeDataset("ds_nope"));
		assertFalse(ds.touchDataset("ds_nope"));
		assertThrows(GeneralException.class, () -> ds.getDataset(""));
	}

	@Test
	void j20_touchDataset() throws Exception {
		AnySource source = csv("ds20.csv");
		// Both datasets idle out after 15 s. Only ds20_touched is touched, every 5 s, so ds20_idle
		// must be removed first, within 70 s.
		prepare("ds20_touched", source, 15, OFF);
		prepare("ds20_idle", source, 15, OFF);
		long touches = ds.getDataset("ds20_touched").getTouchCount();
		long end = System.currentTimeMillis() + 70_000;
		while (exists("ds20_idle")) {
			assertTrue(ds.touchDataset("ds20_touched"));
			assertTrue(System.currentTimeMillis() < end, "ds20_idle was not removed");
			Thread.sleep(5000);
		}
		// Touches made while waiting raise the count. Once touching stops, ds20_touched also idles
		// out.
		assertTrue(ds.getDataset("ds20_touched").getTouchCount() > touches);
		await(() -> !exists("ds20_touched"), 70);
	}

	@Test
	void j21_refreshDataset() throws Exception {
		prepare("ds21", csv("ds21.csv"), 600, opts(CacheStrategy.FOREGROUND, CacheLevel.MEMORY_ONLY, 600));
		String sql = "SELECT count(*) FROM ds21";
		// This first run stores the result in the result cache.
		assertEquals(2, count(sql, true));
		TestServer.write("ds21.csv", "id,name\n1,a\n2,b\n3,c\n");
		// After the file grows to 3 rows, the cache-off query still counts 2, since the dataset's
		// memory cache holds the old rows until a refresh.
		assertEquals(2, count(sql, false));
		ds.refreshDataset("ds21");
		// the bus delivers Refreshed, which invalidates the cached result, asynchronously
		await(() -> count(sql, true) == 3, 10);
		// The refresh rebuilt the dataset cache from the 3-row file.
		assertEquals(3, ds.getDatasetStorage("ds21").getNumCachedRows());
	}

	@Test
	void j22_removeDataset() throws Exception {
		prepare("ds22", csv("ds22.csv"), 600, OFF);
		String sql = "SELECT count(*) FROM ds22";
		assertEquals(2, count(sql, true));
		// Removal must also stop the cached result from answering. The poll ends once the SQL
		// fails analysis because ds22 no longer resolves.
		ds.removeDataset("ds22");
		await(() -> {
			try {
				count(sql, true);
				return false;
			} catch (AnalysisException ex) {
				return true;
			}
		}, 10);
		assertFalse(exists("ds22"));
	}

	@Test
	void j23_statisticsHints() throws Exception {
		// Custom counts override the computed statistics and show in the optimizer plan: 12288
		// bytes prints as 12.0 KiB and 12345 rows as 1.23E+4.
		ds.prepareDataset(new DatasetSpec().setName("ds23").setSource(csv("ds23.csv")).setIdleSeconds(600)
				.setAnalyzeOptions(new AnalyzeOptions().setCustomRowCount(12345).setCustomSizeInBytes(12288)), OFF);
		DatasetInfo info = ds.getDataset("ds23");
		assertEquals(12345, info.getStats().getRowCount());
		assertEquals(12288, info.getStats().getSizeInBytes());
		ResultSet plan = query.executeSqlToResultSetCacheOFF("EXPLAIN COST SELECT * FROM ds23", 60, null);
		String text = plan.getRows().get(0).getValues().get(0).getStringValue();
		assertTrue(text.contains("Statistics(sizeInBytes=12.0 KiB, rowCount=1.23E+4)"), text);

		ds.prepareDataset(new DatasetSpec().setName("ds23_counted").setSource(csv("ds23c.csv"))
				.setIdleSeconds(600).setAnalyzeOptions(new AnalyzeOptions().setRowCountComputed(true)), OFF);
		// With rowCountComputed, the count is taken from the data, giving the two CSV rows.
		assertEquals(2, ds.getDataset("ds23_counted").getStats().getRowCount());

		// a size from the sample of an empty file
		String empty = TestServer.write("ds23e.csv", "id,name\n").toString();
		// The file holds only a header and has no schema inference. The custom row count of 10
		// must survive, while the size comes from a sample.
		ds.prepareDataset(new DatasetSpec().setName("ds23_empty").setIdleSeconds(600)
				.setSource(AnySource.csv(new CsvSource().setPaths(Collections.singletonList(empty)).setHeader(true)))
				.setAnalyzeOptions(new AnalyzeOptions().setCustomRowCount(10).setSizeInBytesFromSample(true)), OFF);
		assertEquals(10, ds.getDataset("ds23_empty").getStats().getRowCount());
	}
}
