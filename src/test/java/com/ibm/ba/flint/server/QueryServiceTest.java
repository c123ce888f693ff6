/*
 * These tests drive the query service of the shared test server through a Thrift client. setUp
 * registers a three-row CSV dataset "qs_t", and each test then runs SQL through cached and
 * uncached result sets, cursors, sinks, serialized Avro files and format conversion, checking the
 * rows and the cache listing. Tests run in method-name order, so the j-numbers set the sequence,
 * and they share one result cache that j30 empties. The small helpers build the repeated cache
 * lookups, row counts and sink arguments, and await retries checks on effects that appear
 * asynchronously.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.server.query.CachedResult;
import com.ibm.ba.flint.server.query.CursorManager;
import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.CacheStrategy;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.query.CachedResultInfo;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.NoSuchCursorException;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.ConflictAction;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.JdbcSink;
import com.ibm.ba.flint.thrift.sinks.NullSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;
import com.ibm.ba.flint.thrift.types.Row;

/** J24–J32: QueryService against the shared server. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class QueryServiceTest {

	/**
	 * Shared by every test: set once in setUp, and the client is closed in tearDown.
	 */
	private static TestClient client;
	private static QueryService.Client query;
	private static DatasetService.Client dataset;
	/**
	 * The base CSV file, reused by j29 as the conversion source.
	 */
	private static Path csv;

	@BeforeAll
	static void setUp() throws Exception {
		client = TestServer.client();
		query = client.query();
		dataset = client.dataset();
		// A header plus three rows, so every count of 3 against qs_t or its copies comes from this
		// content.
		csv = TestServer.write("qs_t.csv", "id,name\n1,a\n2,b\n3,c\n");
		prepare("qs_t", csv);
	}

	@AfterAll
	static void tearDown() {
		client.close();
	}

	private static void prepare(String name, Path file) throws Exception {
		// Registers the file as a CSV-backed dataset under the given name with the dataset cache
		// strategy OFF; SQL then refers to it by that name.
		dataset.prepareDataset(new DatasetSpec(name, AnySource.csv(csvSource(file))),
				new CacheOptions().setStrategy(CacheStrategy.OFF));
	}

	private static CsvSource csvSource(Path file) {
		// The first line gives column names, and column types are inferred from the values.
		return new CsvSource().setPaths(Collections.singletonList(file.toString())).setHeader(true)
				.setInferSchema(true);
	}

	private static List<CachedResultInfo> cached(String sql) throws Exception {
		// Selects cache entries by substring match on the key, so a query whose text is contained
		// in another's would match both entries.
		return query.getCachedResults().stream().filter(r -> r.getKey().contains(sql))
				.collect(Collectors.toList());
	}

	private static long count(String from) throws Exception {
		// Counts through the uncached path so that counting adds no cache entry; count(*) yields
		// one row whose first value is read as a long.
		return query.executeSqlToResultSetCacheOFF("SELECT count(*) FROM " + from, 60, null).getRows().get(0)
				.getValues().get(0).getLongValue();
	}

	private static AnySink file(String format, Path path) {
		// The format string ("parquet", "csv", "orc") selects the writer for the target directory.
		return AnySink.file(new FileSink(path.toString(), format));
	}

	private static SaveOptions mode(ConflictAction action) {
		return new SaveOptions().setConflictAction(action);
	}

	/** Polls up to 20 s until the check holds (bus events and maintenance are asynchronous). */
	private static void await(Executable check) throws Throwable {
		// Up to 101 attempts with 100 sleeps of 200 ms between them, about 20 s in all.
		for (int i = 0;; i++) {
			try {
				check.execute();
				return;
			} catch (Throwable t) {
				// After the last attempt the check's own failure is rethrown, so the report shows
				// the real assertion.
				if (i == 100) {
					throw t;
				}
				Thread.sleep(200);
			}
		}
	}

	@Test
	void j24_sqlToResultSetThroughCache() throws Exception {
		String sql = "SELECT id, name FROM qs_t WHERE id > 0 ORDER BY id";
		com.ibm.ba.flint.thrift.types.ResultSet first = query.executeSqlToResultSet(sql, 60, null);
		assertEquals(3, first.getRowsSize());
		// Rows are ordered by id, so index 1 is id 2, whose name is "b".
		assertEquals("b", first.getRows().get(1).getValues().get(1).getStringValue());
		assertEquals(first, query.executeSqlToResultSet(sql, 60, null));
		List<CachedResultInfo> entries = cached(sql);
		// Both calls share one entry, and both count as accesses, giving an access count of 2.
		assertEquals(1, entries.size());
		assertEquals(2, entries.get(0).getAccessCount());
		assertEquals(3, entries.get(0).getPersistedStorage().getNumCachedRows());
	}

	@Test
	void j24_errorPaths() throws Exception {
		// Empty or null SQL, a null sink and a null source are all rejected as GeneralException,
		// while bad SQL text yields AnalysisException.
		assertThrows(GeneralException.class, () -> query.executeSqlToResultSet("", 60, null));
		assertThrows(GeneralException.class, () -> query.executeSqlToCursor(null, 60, null, null));
		assertThrows(GeneralException.class, () -> query.executeSqlToSink("SELECT 1", 60, null, null, null));
		assertThrows(GeneralException.class, () -> query.executeConversion(null, AnySink.nul(new NullSink()), null, 60));
		assertThrows(AnalysisException.class, () -> query.executeSqlToResultSet("SELEC qs_parse", 60, null));
		// a failed result is dropped from the cache so that a later call can try again
		String missing = "SELECT * FROM qs_no_such_table";
		assertThrows(AnalysisException.class, () -> query.executeSqlToResultSet(missing, 60, null));
		assertTrue(cached(missing).isEmpty());
	}

	@Test
	void j25_sqlWithoutCache() throws Exception {
		String sql = "SELECT name FROM qs_t WHERE id = 2";
		assertEquals("b", query.executeSqlToResultSetCacheOFF(sql, 60, null).getRows().get(0).getValues().get(0)
				.getStringValue());
		// The CacheOFF variant returns rows but leaves no cache entry behind.
		assertTrue(cached(sql).isEmpty());
	}

	@Test
	void j26_cursorPaging() throws Throwable {
		// This cursor is opened with CursorOptions(1) and never used again; the end of the test
		// waits for it to disappear.
		String idle = query.executeSqlToCursor("SELECT 'qs_idle'", 60, new CursorOptions(1), null).getCursorId();
		// range(1, 2501) yields the 2500 values 1 through 2500.
		CursorInfo info = query.executeSqlToCursor("SELECT id AS qs_c FROM range(1, 2501)", 60, new CursorOptions(),
				null);
		String id = info.getCursorId();
		assertEquals("qs_c", info.getSchema().getFields().get(0).getName());
		// Pages of 1000 give 1000, 1000 and the last 500; once the cursor is exhausted a further
		// fetch returns 0 rows.
		for (int expected : new int[] { 1000, 1000, 500, 0 }) {
			assertEquals(expected, query.fetchCursorRowsList(id, 1000).size());
		}
		info = query.getCursor(id);
		assertTrue(info.isExhausted());
		assertEquals(2500, info.getNumRowsFetched());

		// Rewinding restarts at the first row, whose value is 1.
		query.rewindCursor(id);
		assertEquals(1L, query.fetchCursorRowsList(id, 1).get(0).getValues().get(0).getLongValue());
		query.rewindCursor(id);
		ByteArrayOutputStream avro = new ByteArrayOutputStream();
		// The Avro payload may come as several buffers; each one's remaining bytes are copied from
		// its backing array at arrayOffset plus position.
		for (ByteBuffer buffer : query.fetchCursorRowsAvro(id, 1000)) {
			avro.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		}
		// The concatenated buffers form a single Avro container stream.
		try (DataFileStream<GenericRecord> records = new DataFileStream<>(
				new ByteArrayInputStream(avro.toByteArray()), new GenericDatumReader<>())) {
			assertEquals("row", records.getSchema().getName());
			long n = 0;
			for (GenericRecord record : records) {
				// The Avro record is named "row" and its field "C0" rather than qs_c; values count
				// up from 1 because the cursor was rewound.
				assertEquals(++n, ((Number) record.get("C0")).longValue());
			}
			assertEquals(1000, n);
		}
		assertTrue(query.touchCursor(id));
		assertTrue(query.getCursors().stream().anyMatch(c -> c.getCursorId().equals(id)));
		// A negative maxRows is rejected with this exact message.
		GeneralException ex = assertThrows(GeneralException.class, () -> query.fetchCursorRowsAvro(id, -1));
		assertEquals("Illegal argument: maxRows; Reason: Value must be >= 0", ex.getMessage());

		// After close, each operation on the id throws NoSuchCursorException, except touchCursor,
		// which returns false.
		query.closeCursor(id);
		assertThrows(NoSuchCursorException.class, () -> query.closeCursor(id));
		assertThrows(NoSuchCursorException.class, () -> query.getCursor(id));
		assertThrows(NoSuchCursorException.class, () -> query.fetchCursorRowsList(id, 1));
		assertThrows(NoSuchCursorException.class, () -> query.rewindCursor("qs-unknown"));
		assertFalse(query.touchCursor(id));
		assertFalse(query.getCursors().stream().anyMatch(c -> c.getCursorId().equals(id)));
		// idle past idleSeconds: closed by maintenance (every 10 s)
		await(() -> assertThrows(NoSuchCursorException.class, () -> query.getCursor(idle)));
	}

	@Test
	void j26_cursorOnAResultThatCannotBePinnedIsNotListed() {
		// Exercises CursorManager directly, without the server.
		CursorManager cursors = new CursorManager();
		// a disposed cached result refuses the pin
		CachedResult disposed = (CachedResult) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CachedResult.class }, (proxy, method, args) -> false);
		assertThrows(FlintRuntimeException.class, () -> cursors.openCursor("q", new CursorOptions(), disposed));
		// The failed open leaves no cursor registered.
		assertTrue(cursors.getAllCursors().isEmpty());
	}

	@Test
	void j27_sqlToSink() throws Exception {
		String sql = "SELECT id, name FROM qs_t";
		Path out = TestServer.DIR.resolve("qs_out1");
		query.executeSqlToSink(sql, 60, file("parquet", out), mode(ConflictAction.OVERWRITE), null);
		// The sink writes a directory of Spark part files.
		try (Stream<Path> files = Files.list(out)) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("part-.*\\.parquet")));
		}
		// Spark SQL's direct file query syntax, format.`path`.
		String from = "parquet.`" + out + "`";
		assertEquals(3, count(from));
		// With data present, ERROR fails, APPEND doubles the count to 6, IGNORE leaves 6, and
		// OVERWRITE returns it to 3.
		assertThrows(AnalysisException.class,
				() -> query.executeSqlToSink(sql, 60, file("parquet", out), mode(ConflictAction.ERROR), null));
		query.executeSqlToSink(sql, 60, file("parquet", out), mode(ConflictAction.APPEND), null);
		assertEquals(6, count(from));
		query.executeSqlToSink(sql, 60, file("parquet", out), mode(ConflictAction.IGNORE), null);
		assertEquals(6, count(from));
		query.executeSqlToSink(sql, 60, file("parquet", out), mode(ConflictAction.OVERWRITE), null);
		assertEquals(3, count(from));

		Path parts = TestServer.DIR.resolve("qs_out2");
		query.executeSqlToSink(sql, 60, file("csv", parts),
				new SaveOptions().setPartitionBy(Collections.singletonList("name")), null);
		// Partitioning by name writes one directory per value, for example name=b.
		assertTrue(Files.isDirectory(parts.resolve("name=b")));
		// An empty partition list is rejected rather than treated as unpartitioned.
		assertThrows(GeneralException.class, () -> query.executeSqlToSink(sql, 60, file("csv", parts),
				new SaveOptions().setPartitionBy(Collections.emptyList()), null));

		// An H2 in-memory database; DB_CLOSE_DELAY=-1 keeps it alive after the server's connection
		// closes, so this test's own connection in the same JVM can read the table.
		String url = "jdbc:h2:mem:qs_sink;DB_CLOSE_DELAY=-1";
		query.executeSqlToSink(sql, 60, AnySink.jdbc(new JdbcSink(url, "qs_out", Collections.emptyMap())), null, null);
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM qs_out")) {
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
		// a JdbcSink without properties
		assertThrows(GeneralException.class, () -> query.executeSqlToSink(sql, 60,
				AnySink.jdbc(new JdbcSink().setUrl(url).setTable("qs_out3")), null, null));
		// NullSink runs the query and discards its output; the test passes if no exception is
		// thrown.
		query.executeSqlToSink(sql, 60, AnySink.nul(new NullSink()), null, null);
	}

	@Test
	void j28_sqlToSerializedFile() throws Exception {
		// range(start, end, step, numPartitions) gives 250 rows spread over 3 partitions, hence 3
		// part files.
		String sql = "SELECT id AS qs_ser FROM range(0, 250, 1, 3)";
		SerializedResultInfo info = query.executeSqlToSerializedFile(sql, 60, null);
		assertEquals(SerializationFormat.AVRO, info.getFormat());
		assertFalse(info.isEncrypted());
		assertEquals(250, info.getNumRows());
		// The path is a Hadoop path string; its URI path names the local directory.
		File[] parts = new File(new org.apache.hadoop.fs.Path(info.getPath()).toUri().getPath()).listFiles();
		// listFiles gives no order, so the files are sorted to match the expected names.
		Arrays.sort(parts);
		assertEquals(Arrays.asList("part-00000.avro", "part-00001.avro", "part-00002.avro"),
				Arrays.stream(parts).map(File::getName).collect(Collectors.toList()));
		assertEquals(3, info.getNumPartitions());
		long rows = 0;
		long bytes = 0;
		for (File part : parts) {
			bytes += part.length();
			try (DataFileStream<GenericRecord> records = new DataFileStream<>(Files.newInputStream(part.toPath()),
					new GenericDatumReader<>())) {
				for (GenericRecord record : records) {
					// Reading the parts in order gives values continuing from 0 to 249, because
					// range partitions are contiguous.
					assertEquals(rows++, ((Number) record.get("C0")).longValue());
				}
			}
		}
		assertEquals(250, rows);
		// numBytes equals the summed sizes of the three part files listed.
		assertEquals(info.getNumBytes(), bytes);
		// A repeated call returns the same info, which is also held by the cache entry.
		assertEquals(info, query.executeSqlToSerializedFile(sql, 60, null));
		assertEquals(info, cached(sql).get(0).getSerializedResult());
	}

	@Test
	void j29_conversion() throws Exception {
		Path out = TestServer.DIR.resolve("qs_conv");
		// Converts CSV straight to ORC without SQL; the count reads the ORC output back.
		query.executeConversion(AnySource.csv(csvSource(csv)), file("orc", out), mode(ConflictAction.OVERWRITE), 60);
		assertEquals(3, count("orc.`" + out + "`"));
		// A null sink is rejected.
		assertThrows(GeneralException.class, () -> query.executeConversion(AnySource.csv(csvSource(csv)), null, null, 60));
	}

	@Test
	void j30_cacheAdministrationAndInvalidation() throws Throwable {
		Path file = TestServer.write("qs_inv.csv", "id\n1\n2\n");
		prepare("qs_inv", file);
		String sql = "SELECT count(*) FROM qs_inv";
		// Caches a count of 2 for the two-row file.
		assertEquals(2, query.executeSqlToResultSet(sql, 60, null).getRows().get(0).getValues().get(0).getLongValue());
		// The file is rewritten with three rows; after refreshDataset, invalidation happens
		// asynchronously, so the check polls until the count is 3.
		TestServer.write("qs_inv.csv", "id\n1\n2\n3\n");
		dataset.refreshDataset("qs_inv");
		await(() -> assertEquals(3, query.executeSqlToResultSet(sql, 60, null).getRows().get(0).getValues().get(0)
				.getLongValue()));
		// Once the dataset is removed, the same SQL eventually fails to resolve the name.
		dataset.removeDataset("qs_inv");
		await(() -> assertThrows(AnalysisException.class, () -> query.executeSqlToResultSet(sql, 60, null)));

		// clearing breaks open cursors
		String cursor = query.executeSqlToCursor("SELECT 'qs_clear'", 60, null, null).getCursorId();
		// The open cursor's result ensures the cache is not empty before clearing.
		assertFalse(query.getCachedResults().isEmpty());
		query.clearCachedResults();
		assertTrue(query.getCachedResults().isEmpty());
		// A fetch on the cleared result fails with GeneralException, but the cursor itself still
		// exists and closes normally.
		assertThrows(GeneralException.class, () -> query.fetchCursorRowsList(cursor, 1));
		query.closeCursor(cursor);
	}

	@Test
	void j31_sampling() throws Exception {
		String sql = "SELECT id AS qs_sample FROM range(10000)";
		// Sampling fraction 0.1 with seed 42.
		SamplingOptions tenth = new SamplingOptions(0.1, false).setSeed(42);
		List<Row> sample = query.executeSqlToResultSet(sql, 60, tenth).getRows();
		// About 1000 of 10000 rows are expected; the 800 to 1200 bounds allow random variance.
		assertTrue(sample.size() > 800 && sample.size() < 1200, "sample size " + sample.size());
		// The same seed gives the same rows, cached or uncached, while seed 7 gives a different
		// sample, so the seed-42 cached result is not reused.
		assertEquals(sample, query.executeSqlToResultSet(sql, 60, tenth).getRows());
		assertEquals(sample, query.executeSqlToResultSetCacheOFF(sql, 60, tenth).getRows());
		assertNotEquals(sample, query.executeSqlToResultSet(sql, 60, new SamplingOptions(0.1, false).setSeed(7))
				.getRows());
		// Without sampling options all 10000 rows come back.
		assertEquals(10000, query.executeSqlToResultSet(sql, 60, null).getRowsSize());
	}

	@Test
	void j32_collatedQueries() throws Exception {
		// a scanned dataset, so that COLLATE runs inside Spark tasks
		prepare("qs_coll", TestServer.write("qs_coll.csv", "name\nz\nb\nA\n\u00e4\na\nB\n"));
		String sorted = "SELECT name FROM qs_coll ORDER BY COLLATE(name)";
		// The client's context map travels with its requests (see RequestProcessingTest j39).
		client.context.put("collator.locale", "en_US");
		try {
			// Under en_US, lower case sorts before upper case and ä sorts with a.
			assertEquals(Arrays.asList("a", "A", "\u00e4", "b", "B", "z"), names(query.executeSqlToResultSet(sorted, 60, null)));
			// another collator gets its own order, not the first one's cached data
			client.context.put("collator.locale", "sv_SE");
			// Under sv_SE, ä sorts after z; the uncached run comes first, and the cached run must
			// then give the same order.
			assertEquals(Arrays.asList("a", "A", "b", "B", "z", "\u00e4"), names(query.executeSqlToResultSetCacheOFF(sorted, 60, null)));
			assertEquals(Arrays.asList("a", "A", "b", "B", "z", "\u00e4"), names(query.executeSqlToResultSet(sorted, 60, null)));
			// DECOLLATE(COLLATE(name)) returns the original value for every row.
			assertTrue(query.executeSqlToResultSet("SELECT DECOLLATE(COLLATE(name)) = name FROM qs_coll", 60, null)
					.getRows().stream().allMatch(r -> r.getValues().get(0).getBooleanValue()));
			// An invalid collator strength fails even a request that uses no COLLATE.
			client.context.put("collator.strength", "x");
			assertThrows(GeneralException.class, () -> query.executeSqlToResultSet("SELECT 'qs_strength'", 60, null));
		} finally {
			// Cleared so that later calls carry no collator settings.
			client.context.clear();
		}
		// Without collator settings COLLATE fails inside the task; the server's stack trace is
		// carried in the exception.
		GeneralException ex = assertThrows(GeneralException.class,
				() -> query.executeSqlToResultSet("SELECT COLLATE(name) FROM qs_coll", 60, null));
		assertTrue(ex.getStacktrace().contains("Expected a CollationContext to be bound to current Thread"));
	}

	private static List<String> names(com.ibm.ba.flint.thrift.types.ResultSet result) {
		// Reads the first column of each row as a string.
		return result.getRows().stream().map(r -> r.getValues().get(0).getStringValue()).collect(Collectors.toList());
	}
}
