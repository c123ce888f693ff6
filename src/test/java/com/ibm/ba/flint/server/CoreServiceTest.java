/*
 * Exercises CoreService on the shared TestServer through TestClient connections: registered
 * services, liveness, client identity, memory report, cancellation, request timeouts and
 * quiescing. rawCall writes hand-built bytes over a plain socket so replies can be compared byte
 * for byte. busy starts a long job and polls the server's request manager until it is active, so
 * cancel and quiesce act on a running request. Tests that change shared server state undo it in
 * finally blocks, by removing the dataset or unquiescing.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;
import com.ibm.ba.flint.thrift.core.ClientInfo;
import com.ibm.ba.flint.thrift.core.MemoryInfo;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.CacheStrategy;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;

/** CoreService on the shared server (J08, J10–J13, J15). */
class CoreServiceTest {

	/** Sends one call of §3 over a plain socket and returns all bytes until the server closes. */
	private static byte[] rawCall(String method) throws Exception {
		try (Socket socket = new Socket("localhost", TestServer.get().getLocalPort())) {
			// A 30-second read timeout stops a silent server from hanging the test.
			socket.setSoTimeout(30000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Three fixed header bytes, then the name's length cast to a single byte.
			out.write(new byte[] { (byte) 0x82, 0x21, 0x01, (byte) method.length() });
			out.write(method.getBytes(StandardCharsets.US_ASCII));
			out.write(new byte[] { 0x00, 0x00 });
			socket.getOutputStream().write(out.toByteArray());
			// Half-closing tells the server no more bytes follow; readAllBytes returns once the
			// server closes its side.
			socket.shutdownOutput();
			return socket.getInputStream().readAllBytes();
		}
	}

	/** Runs a 60 s busy job for the client in the background; returns once it is active. */
	private static CompletableFuture<Boolean> busy(TestClient busyClient, long clientId) throws Exception {
		CompletableFuture<Boolean> result = busyClient.busyJob(60);
		FlintServer server = TestServer.get();
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		// Polls for up to 30 seconds but returns even if the job never appears, leaving the
		// caller's assertions to catch that.
		while (server.flintEnv().getRequestManager().getActiveRequests().stream().noneMatch(r -> r.getClient().getClientId() == clientId)
				&& System.nanoTime() < end) {
			Thread.sleep(50);
		}
		return result;
	}

	@Test
	void j08_warmUpDatasetIsPrepared() throws Exception {
		try (TestClient client = TestServer.client()) {
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
			DatasetInfo info = null;
			// The warm-up dataset is prepared asynchronously after startup, so misses are retried
			// every 500 ms for up to 60 seconds.
			while (null == info) {
				try {
					info = client.dataset().getDataset("allTypes_flint_warmup");
				} catch (com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException ex) {
					assertTrue(System.nanoTime() < end, "warm-up dataset not prepared");
					Thread.sleep(500);
				}
			}
			assertEquals("../flint/warmup/allTypes.parquet", info.getSpec().getSource().getParquet().getPaths().get(0));
			assertFalse(info.getSchema().getFields().isEmpty());
			assertFalse(info.isCached());
		}
	}

	@Test
	void j10_registeredServices() throws Exception {
		try (TestClient client = TestServer.client()) {
			// Set comparison ignores order and duplicates.
			assertEquals(new HashSet<>(Arrays.asList("CoreService", "DatasetService", "QueryService", "RowBufferService", "TestingService")),
					new HashSet<>(client.core().getRegisteredServices()));
		}
		// an unregistered service closes the connection without a reply
		assertEquals(0, rawCall("PredictService:executeCHAID").length);
	}

	@Test
	void j11_livenessIdentityClientsTimeZone() throws Exception {
		// The exact reply bytes echo the method name.
		assertArrayEquals(new byte[] { (byte) 0x82, 0x41, 0x01, 0x04, 'p', 'i', 'n', 'g', 0x00 }, rawCall("CoreService:ping"));
		try (TestClient a = TestServer.client(); TestClient b = TestServer.client()) {
			a.core().ping();
			long idA = a.core().getClientId();
			long idB = b.core().getClientId();
			// Each connection gets its own positive id.
			assertTrue(idA > 0 && idB > 0 && idA != idB);
			List<ClientInfo> clients = a.core().getClients();
			List<Long> ids = clients.stream().map(ClientInfo::getClientId).collect(Collectors.toList());
			assertTrue(ids.contains(idA) && ids.contains(idB), ids.toString());
			ClientInfo infoA = clients.stream().filter(c -> c.getClientId() == idA).findFirst().get();
			assertTrue(infoA.getRemoteAddress().contains("127.0.0.1"), infoA.getRemoteAddress());
			assertTrue(infoA.getCreatedTime() > 0);
			// The server runs in the test JVM's zone.
			assertEquals(ZoneId.systemDefault().getId(), a.core().getTimeZoneId());
		}
	}

	@Test
	void j12_memoryReportAfterMemoryCache() throws Exception {
		TestServer.write("core_mem.csv", "id,name\n1,a\n2,b\n");
		try (TestClient client = TestServer.client()) {
			CsvSource csv = new CsvSource(Arrays.asList(TestServer.DIR.resolve("core_mem.csv").toString()));
			csv.setHeader(true);
			// Foreground caching at memory level, so storage memory is in use by the time
			// getMemory runs.
			client.dataset().prepareDataset(new DatasetSpec("core_mem", AnySource.csv(csv)),
					new CacheOptions().setStrategy(CacheStrategy.FOREGROUND).setLevel(CacheLevel.MEMORY_ONLY));
			try {
				MemoryInfo memory = client.core().getMemory();
				assertTrue(memory.getStorageMemoryUsed() > 0, memory.toString());
				// All used storage memory must be in the on-heap pool.
				assertEquals(memory.getStorageMemoryUsed(), memory.getOnHeapStorageMemoryPool().getUsed());
				assertTrue(memory.getPageSize() > 0 && memory.getMaxOnHeapStorageMemory() > 0);
			} finally {
				// Removed in finally so the shared server is not left holding the cached dataset.
				client.dataset().removeDataset("core_mem");
			}
		}
	}

	@Test
	void j13_cancelByClientAndTimeout() throws Exception {
		try (TestClient a = TestServer.client(); TestClient b = TestServer.client()) {
			long idA = a.core().getClientId();
			// With no active request from A, cancelling returns false.
			assertFalse(b.core().cancelByClientId(idA));
			CompletableFuture<Boolean> job = busy(a, idA);
			assertTrue(b.core().getClients().stream().anyMatch(c -> c.getClientId() == idA));
			assertTrue(b.core().cancelByClientId(idA));
			// A cancelled job completes with false.
			assertFalse(job.get(30, TimeUnit.SECONDS));

			// A per-request context timeout of 2 seconds stops a 10-second job; whole seconds from
			// 2 to 8 pass, and a wait of 9 would mean the timeout never fired.
			a.context.put("request.timeoutSeconds", "2");
			long start = System.nanoTime();
			assertFalse(a.testing().launchBusySparkJob(10));
			long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
			assertTrue(seconds >= 2 && seconds < 9, "took " + seconds + " s");
		}
	}

	@Test
	void j15_quiesceAndUnquiesce() throws Exception {
		try (TestClient a = TestServer.client(); TestClient b = TestServer.client()) {
			long idA = a.core().getClientId();
			try {
				// an active request outlasts the timeout: false, yet quiesced
				CompletableFuture<Boolean> job = busy(a, idA);
				// The busy job outlasts the 1-second wait, so quiesce returns false, yet new
				// requests are already refused with SERVER_STOPPING and an empty request id.
				assertFalse(b.core().quiesce(1));
				CancellationException ex = assertThrows(CancellationException.class,
						() -> b.query().executeSqlToResultSet("SELECT 1", 60, null));
				assertEquals(CancellationReason.SERVER_STOPPING, ex.getReason());
				assertEquals("", ex.getRequestId());
				assertTrue(b.core().cancelByClientId(idA));
				assertFalse(job.get(30, TimeUnit.SECONDS));

				// With no active requests, quiesce completes and returns true; ping still works
				// afterwards.
				assertTrue(b.core().quiesce(5));
				ex = assertThrows(CancellationException.class, () -> b.query().executeSqlToResultSet("SELECT 2", 60, null));
				assertEquals(CancellationReason.SERVER_STOPPING, ex.getReason());
				b.core().ping();
			} finally {
				// Unquiesced in finally so later tests on the shared server are not refused.
				b.core().unquiesce();
			}
			// After unquiescing, queries run again and return their single row.
			assertEquals(1, b.query().executeSqlToResultSet("SELECT 3", 60, null).getRows().size());
		}
	}
}
