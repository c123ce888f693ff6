/*
 * Exercises the row buffer service over Thrift against the shared test server: creating buffers,
 * appending numbered batches as Thrift rows or Avro containers, saving a buffer to a CSV sink and
 * reading that back as a dataset, touching, removing and idle expiry, plus the exceptions each
 * call raises for unknown ids and bad arguments. Every buffer uses the same two-column schema.
 * Disk checks go through the server's flint.buffers.dir, where each buffer has a directory named
 * by its id. One connection opened before all tests is shared by them and closed after.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.SchemaBuilder;
import org.apache.thrift.TException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.thrift.buffer.NoSuchRowBufferException;
import com.ibm.ba.flint.thrift.buffer.RowBufferInfo;
import com.ibm.ba.flint.thrift.buffer.RowBufferService;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.ConflictAction;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;
import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;

/** J33–J36: row buffers. */
class RowBufferServiceTest {

	/**
	 * Both columns are nullable; the Avro records built in avro mirror this with optional fields.
	 */
	private static final Schema SCHEMA = new Schema(Arrays.asList(
			new SchemaField("id", DataType.INT, true), new SchemaField("name", DataType.STRING, true)));

	private static TestClient client;
	private static RowBufferService.Client rb;

	@BeforeAll
	static void connect() throws Exception {
		client = TestServer.client();
		rb = client.rowBuffer();
	}

	@AfterAll
	static void disconnect() {
		client.close();
	}

	private static Row row(int id, String name) {
		return new Row(Arrays.asList(AnyValue.intValue(id), AnyValue.stringValue(name)));
	}

	/**
	 * The directory a buffer's data lives in, read from the running server's configuration, so
	 * tests can check that it appears on create and is gone after remove or expiry.
	 */
	private static Path storage(String id) {
		return Paths.get(FlintServerApp.getCurrentServer().flintEnv().getFlintConf().get("flint.buffers.dir"), id);
	}

	/** Rows as a client encodes them: an Avro container of records "row" with fields C0..Cn. */
	private static ByteBuffer avro(int id, String name) throws Exception {
		// The fields are named by position, C0 for id and C1 for name, matching the schema's
		// column order.
		org.apache.avro.Schema schema = SchemaBuilder.record("row").fields()
				.optionalInt("C0").optionalString("C1").endRecord();
		GenericRecord rec = new GenericData.Record(schema);
		rec.put("C0", id);
		rec.put("C1", name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bytes are wrapped only after the try block closes the writer, which flushes the last
		// block of the container.
		try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
			writer.create(schema, out).append(rec);
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	/**
	 * idleSeconds is how long the buffer may go untouched before maintenance removes it; the tests
	 * use 600 to keep a buffer and 1 to let it expire.
	 */
	private static String create(int idleSeconds) throws TException {
		return rb.createRowBuffer(new RowBufferSpec(SCHEMA, idleSeconds));
	}

	@Test
	void j33_createRowBuffer() throws Exception {
		String id = create(600);
		RowBufferInfo info = rb.getRowBuffer(id);
		assertEquals(id, info.getBufferId());
		assertEquals(SCHEMA, info.getSpec().getSchema());
		assertTrue(info.getBatches().isEmpty());
		assertTrue(Files.isDirectory(storage(id)));
	}

	@Test
	void j34_appendBatches() throws Exception {
		String id = create(600);
		rb.putRowBufferList(id, 0, Arrays.asList(row(1, "alice"), row(2, "bob")));
		rb.putRowBufferAvro(id, 1, Collections.singletonList(avro(3, "carol")));
		RowBufferInfo info = rb.getRowBuffer(id);
		// Batches are keyed by index whatever their encoding, so one list batch and one Avro batch
		// give exactly the keys 0 and 1.
		assertEquals(new TreeSet<>(Arrays.asList(0, 1)), info.getBatches().keySet());
		assertTrue(info.getTotalStorageSize() > 0);
	}

	@Test
	void j35_saveRowBuffer() throws Exception {
		String id = create(600);
		rb.putRowBufferList(id, 0, Arrays.asList(row(1, "alice"), row(2, "bob")));
		// Batch 1 is written twice, and the later Avro write replaces the list row, so the saved
		// data must show id 3 and never id 9.
		rb.putRowBufferList(id, 1, Collections.singletonList(row(9, "overwritten")));
		rb.putRowBufferAvro(id, 1, Collections.singletonList(avro(3, "carol")));
		String path = TestServer.DIR.resolve("rb").toString();
		FileSink file = new FileSink(path, "csv");
		file.setOptions(Collections.singletonMap("header", "true"));
		// OVERWRITE replaces whatever already sits at the sink path instead of failing on it.
		rb.saveRowBuffer(id, AnySink.file(file), new SaveOptions().setConflictAction(ConflictAction.OVERWRITE));

		// The saved CSV is read back with a header and the buffer's own schema so the column types
		// match, and ORDER BY id fixes the row order for the comparison.
		CsvSource csv = new CsvSource(Collections.singletonList(path)).setHeader(true).setSchema(SCHEMA);
		client.dataset().prepareDataset(new DatasetSpec().setName("rb_saved").setSource(AnySource.csv(csv)), null);
		List<String> rows = client.query().executeSqlToResultSet("SELECT id, name FROM rb_saved ORDER BY id", 0, null)
				.getRows().stream()
				.map(r -> r.getValues().get(0).getIntValue() + ":" + r.getValues().get(1).getStringValue())
				.collect(Collectors.toList());
		assertEquals(Arrays.asList("1:alice", "2:bob", "3:carol"), rows);
	}

	@Test
	void j36_inspectTouchRemoveAndExpire() throws Exception {
		String kept = create(600);
		// A 1-second idle timeout makes this buffer due for removal at the next maintenance run.
		String expiring = create(1);
		assertTrue(rb.getRowBuffers().stream().map(RowBufferInfo::getBufferId).collect(Collectors.toSet())
				.containsAll(Arrays.asList(kept, expiring)));
		long touched = rb.getRowBuffer(kept).getTouchedTime();
		// The short sleep lets the clock move before the touch, so the new touched time can be
		// strictly greater.
		Thread.sleep(20);
		assertTrue(rb.touchRowBuffer(kept));
		assertTrue(rb.getRowBuffer(kept).getTouchedTime() > touched);

		// Removal must drop both the registry entry and the storage directory.
		rb.removeRowBuffer(kept);
		assertThrows(NoSuchRowBufferException.class, () -> rb.getRowBuffer(kept));
		assertFalse(Files.exists(storage(kept)));

		// maintenance runs every 10 s
		long end = System.currentTimeMillis() + 30_000;
		// Polls every 250 ms for up to 30 seconds, three maintenance intervals, for the expiring
		// buffer to leave the list; if time runs out, the checks below fail instead of the loop
		// hanging.
		while (rb.getRowBuffers().stream().anyMatch(b -> b.getBufferId().equals(expiring)) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		assertThrows(NoSuchRowBufferException.class, () -> rb.getRowBuffer(expiring));
		// An unknown or expired buffer makes touch return false rather than throw.
		assertFalse(rb.touchRowBuffer(expiring));
		assertFalse(Files.exists(storage(expiring)));
	}

	@Test
	void j33_36_errors() throws Exception {
		String unknown = "no-such-buffer";
		List<Row> rows = Collections.singletonList(row(1, "a"));
		AnySink sink = AnySink.file(new FileSink(TestServer.DIR.resolve("rb-err").toString(), "csv"));
		SaveOptions opts = new SaveOptions();
		// Every call that names a buffer throws NoSuchRowBufferException for an unknown id, except
		// touch, which returns false.
		assertThrows(NoSuchRowBufferException.class, () -> rb.getRowBuffer(unknown));
		assertThrows(NoSuchRowBufferException.class, () -> rb.putRowBufferList(unknown, 0, rows));
		assertThrows(NoSuchRowBufferException.class, () -> rb.putRowBufferAvro(unknown, 0, Collections.emptyList()));
		assertThrows(NoSuchRowBufferException.class, () -> rb.saveRowBuffer(unknown, sink, opts));
		assertThrows(NoSuchRowBufferException.class, () -> rb.removeRowBuffer(unknown));
		assertFalse(rb.touchRowBuffer(unknown));

		// Argument checks come back as GeneralException, and the message names the bad parameter.
		assertTrue(assertThrows(GeneralException.class, () -> rb.createRowBuffer(null)).getMessage().contains("spec"));
		assertTrue(assertThrows(GeneralException.class, () -> rb.getRowBuffer("")).getMessage().contains("bufferId"));
		String id = create(600);
		// A negative batch index is rejected, and the check after the next line shows that no
		// batch was stored.
		assertThrows(GeneralException.class, () -> rb.putRowBufferList(id, -1, rows));
		assertThrows(GeneralException.class, () -> rb.putRowBufferAvro(id, -1, Collections.emptyList()));
		assertTrue(rb.getRowBuffer(id).getBatches().isEmpty());
		assertTrue(assertThrows(GeneralException.class, () -> rb.saveRowBuffer(id, null, opts)).getMessage().contains("sink"));
		// no batches yet: Spark finds no batches directory
		assertTrue(assertThrows(AnalysisException.class, () -> rb.saveRowBuffer(id, sink, opts)).getMessage().contains("Path does not exist"));
		// With one batch stored, the save gets past the missing-path error, so the null options
		// are the only fault left and the error carries a request id.
		rb.putRowBufferList(id, 0, rows);
		// L5: null SaveOptions fails with an NPE inside the request
		assertNotNull(assertThrows(GeneralException.class, () -> rb.saveRowBuffer(id, sink, null)).getRequestId());
	}
}
