/*
 * Ordered last among test classes, this class drives the shared server through its lifecycle. It
 * covers client tracking and listener events, runtime log-level changes, a remote shutdown that
 * cancels running queries, and a stop requested while another server is starting. One listener
 * records event names in a list that later tests read, so the order matters: j07 installs it and
 * j16 checks the stop events. Waits poll the list or Spark's status tracker against deadlines.
 * After j16 the shared server is stopped, so the last test builds its own server.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.spark.SparkConf;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.core.LogLevel;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;

/** The shared server's lifecycle, last of all classes: J07, J14, then J16 stops it; then a stop during a start. */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {

	/**
	 * Copy-on-write because server threads append while the test thread reads. indexOf on it gives
	 * event order in j16.
	 */
	private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	/** Records the listener events the app forwards after printing its markers. */
	private static void listen() {
		// Installed once in j07 and left in place, so j16 still sees the stop events.
		FlintServerApp.setExtraListener(new FlintServerListener() {
			public void onServerStarting(FlintServer s) {
				EVENTS.add("starting");
			}

			public void onServerStarted(FlintServer s) {
				EVENTS.add("started");
			}

			public void onServerStopping(FlintServer s) {
				EVENTS.add("stopping");
			}

			public void onServerStopped(FlintServer s) {
				EVENTS.add("stopped");
			}

			public void onClientConnected(FlintServer s, Client c) {
				EVENTS.add("connected " + c.getClientId());
			}

			public void onClientDisconnected(FlintServer s, Client c) {
				EVENTS.add("disconnected " + c.getClientId());
			}
		});
	}

	/**
	 * Polls every 50 ms for up to 30 s, then asserts, so a missing event fails with the list
	 * recorded so far.
	 */
	private static void await(String event) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!EVENTS.contains(event) && System.nanoTime() < end) {
			Thread.sleep(50);
		}
		assertTrue(EVENTS.contains(event), event + " not in " + EVENTS);
	}

	@Test
	@Order(1)
	void j07_lifecycleAndClientTracking() throws Exception {
		FlintServer server = TestServer.get();
		listen();
		// The server must be running on a bound port, and every registered service must be among
		// those discovered.
		assertTrue(server.awaitRunning(60000) && server.isRunning() && server.getLocalPort() > 0);
		assertTrue(server.getDiscoveredServiceNames().containsAll(server.getRegisteredServiceNames()));
		long idA;
		long idB;
		try (TestClient a = TestServer.client(); TestClient b = TestServer.client()) {
			// Each connection gets its own client id from the server, and the two must differ.
			idA = a.core().getClientId();
			idB = b.core().getClientId();
			assertNotEquals(idA, idB);
			await("connected " + idA);
			await("connected " + idB);
			List<Long> ids = server.getClients().stream().map(Client::getClientId).collect(Collectors.toList());
			assertTrue(ids.contains(idA) && ids.contains(idB), ids.toString());
		}
		// Closing both clients must produce disconnect events and remove them from the server's
		// client list.
		await("disconnected " + idA);
		await("disconnected " + idB);
		assertFalse(server.getClients().stream().anyMatch(c -> c.getClientId() == idA || c.getClientId() == idB));

		// a server that never ran refuses stop()
		FlintServer idle = new FlintServerBuilder().setPort(0).setSparkUIDisabled(true).build();
		// A server built but never run: stop throws IllegalStateException, and close still runs in
		// the finally.
		try {
			assertFalse(idle.hasStarted() || idle.isRunning());
			assertThrows(IllegalStateException.class, idle::stop);
		} finally {
			idle.close();
		}
	}

	@Test
	@Order(2)
	void j14_configureLogLevels() throws Exception {
		// capture is called twice and each call adds an appender, so after the second call a
		// message may be recorded twice. The checks only test for presence.
		List<String> messages = new CopyOnWriteArrayList<>();
		try (TestClient client = TestServer.client()) {
			CursorInfo cursor = client.query().executeSqlToCursor("SELECT 1", 60, new CursorOptions(), null);
			// The message the cursor manager logs on rewind, up to the cursor id.
			String rewound = "has rewound cursor [cursorId:" + cursor.getCursorId();
			capture(messages);
			client.query().rewindCursor(cursor.getCursorId());
			// Before the level change, the rewind message must not appear.
			assertFalse(messages.stream().anyMatch(m -> m.contains(rewound)));

			// Raises only the cursor manager's logger to DEBUG; the first argument is passed as
			// null.
			client.core().configureLogLevels(null, Collections.singletonMap("com.ibm.ba.flint.server.query.CursorManager", LogLevel.DEBUG));
			capture(messages);
			client.query().rewindCursor(cursor.getCursorId());
			assertTrue(messages.stream().anyMatch(m -> m.contains(rewound)), messages.toString());
			client.query().closeCursor(cursor.getCursorId());
		}

		// a level the server does not know (99) is an internal error
		try (TSocket socket = new TSocket("localhost", TestServer.get().getLocalPort())) {
			// A hand-written compact-protocol call lets the map carry a level value the generated
			// client could not send. The service-prefixed message name is the form a multiplexed
			// Thrift server dispatches on.
			socket.open();
			TProtocol out = new TCompactProtocol(socket);
			out.writeMessageBegin(new TMessage("CoreService:configureLogLevels", TMessageType.CALL, 0));
			out.writeI32(0);
			out.writeStructBegin(new TStruct());
			// Field id 2 carries the levels map, from string keys to I32 values.
			out.writeFieldBegin(new TField("", TType.MAP, (short) 2));
			out.writeMapBegin(new TMap(TType.STRING, TType.I32, 1));
			out.writeString("x");
			out.writeI32(99);
			out.writeMapEnd();
			out.writeFieldEnd();
			out.writeFieldStop();
			out.writeStructEnd();
			out.writeMessageEnd();
			socket.flush();
			// Reads the reply over the same protocol through the generated client's receive
			// method.
			TApplicationException ex = assertThrows(TApplicationException.class, () -> new CoreService.Client(out).recv_configureLogLevels());
			// The server answers with an application exception of type INTERNAL_ERROR rather than
			// a declared service exception.
			assertEquals(TApplicationException.INTERNAL_ERROR, ex.getType());
		}
	}

	/** Adds an appender to the root logger config. */
	private static void capture(List<String> messages) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Copies the formatted text of each event that reaches the root logger config into
		// messages; it is started before being attached.
		AbstractAppender appender = new AbstractAppender("j14", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				messages.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// Attached with no level and no filter, so it receives every event the root logger config
		// passes on.
		context.getConfiguration().getRootLogger().addAppender(appender, null, null);
	}

	@Test
	@Order(3)
	void j16_remoteShutdown() throws Exception {
		FlintServer server = TestServer.get();
		List<TestClient> busy = new ArrayList<>();
		List<CompletableFuture<Void>> calls = new ArrayList<>();
		try (TestClient client = TestServer.client()) {
			// Three extra clients each run a 60 s sleeping query with timeout 0, so all three are
			// still running when the shutdown arrives.
			for (int i = 0; i < 3; i++) {
				TestClient caller = TestServer.client();
				busy.add(caller);
				calls.add(CompletableFuture.runAsync(() -> {
					try {
						caller.query().executeSqlToResultSetCacheOFF("SELECT sleep(60000)", 0, null);
					} catch (TException ex) {
						// Thrift exceptions are checked, so they are wrapped to leave the lambda.
						// CompletableFuture.get unwraps CompletionException, so the
						// ExecutionException's cause is the original exception.
						throw new CompletionException(ex);
					}
				}, r -> new Thread(r).start()));
			}
			// Waits up to 30 s for three active Spark jobs; after the deadline the test goes on
			// regardless.
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			while (server.flintEnv().getSparkSession().sparkContext().statusTracker().getActiveJobIds().length < 3
					&& System.nanoTime() < end) {
				Thread.sleep(50);
			}
			client.core().shutdown();
			// each running call is canceled by the stop, not interrupted by Thrift's
			for (CompletableFuture<Void> call : calls) {
				ExecutionException ex = assertThrows(ExecutionException.class, () -> call.get(30, TimeUnit.SECONDS));
				// Each call must end with the service's CancellationException, with reason
				// SERVER_STOPPING.
				assertEquals(CancellationReason.SERVER_STOPPING, assertInstanceOf(CancellationException.class, ex.getCause()).getReason());
			}
		} finally {
			// The busy clients are closed however the calls ended.
			busy.forEach(TestClient::close);
		}
		assertTrue(server.awaitStopped(60000));
		assertFalse(server.isRunning());
		await("stopping");
		await("stopped");
		// stopping must be recorded before stopped.
		assertTrue(EVENTS.indexOf("stopping") < EVENTS.indexOf("stopped"));
		// A new connection must fail once the server has stopped.
		assertThrows(Exception.class, () -> TestServer.client().core().ping());
	}

	@Test
	@Order(4)
	void j07_stopDuringAFailingStart() throws Exception {
		// A separate server whose Spark master is invalid, so its start fails; the shared server
		// is already stopped by now.
		FlintServer server = new FlintServerBuilder().setPort(0).setSparkUIDisabled(true)
				.setSparkConf(new SparkConf().set("spark.master", "no-such-master")).build();
		// stop runs on a thread of its own, started from inside the starting callback.
		Thread stopper = new Thread(server::stop);
		server.setServerListener(new NoOpServerListener() {
			@Override
			public void onServerStarting(FlintServer s) {
				// stop() is waiting for the start before the start begins
				stopper.start();
				// TIMED_WAITING shows that stop() is in a timed wait; only then does the callback
				// return and the start go on.
				while (Thread.State.TIMED_WAITING != stopper.getState()) {
					Thread.onSpinWait();
				}
			}
		});
		// run must return within 60 s despite the failing start and the pending stop.
		assertTimeoutPreemptively(Duration.ofSeconds(60), server::run);
		// The stopper must then end within 10 s.
		stopper.join(10000);
		assertFalse(stopper.isAlive());
	}
}
