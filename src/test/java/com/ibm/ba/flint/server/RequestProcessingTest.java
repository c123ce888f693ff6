/*
 * These tests check how the server processes each dispatched request: which services it registers,
 * its diagnostic dumps, how request context becomes MDC and Spark local properties, lifecycle
 * events, workload permits, priority-based scheduler pools and log correlation. The server runs in
 * this JVM, so tests reach its bus, request manager and SparkContext through
 * FlintServerApp.getCurrentServer(). A static listener copies every request event from the
 * server's message bus into EVENTS, and awaitLast searches that list newest-first for a given
 * client, request type and event class.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.spark.SparkContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.server.bus.MessageBus;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.bus.MessageListener;
import com.ibm.ba.flint.server.bus.Message;
import com.ibm.ba.flint.server.request.RequestEvents;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.thrift.buffer.NoSuchRowBufferException;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;
import com.ibm.ba.flint.thrift.testing.TestingService;

/** J37–J44: services, diagnostics and the per-request processing every dispatched call goes through. */
class RequestProcessingTest {

	/**
	 * Grows for the whole class and is never cleared; it is copy-on-write because events are added
	 * while tests iterate it.
	 */
	private static final List<RequestEvents.Base> EVENTS = new CopyOnWriteArrayList<>();
	/**
	 * Only messages that are RequestEvents.Base instances reach EVENTS::add.
	 */
	private static final MessageListener<Message> LISTENER =
			MessageFilters.filterByType(EVENTS::add, RequestEvents.Base.class);

	private static TestClient client;
	private static TestingService.Client testing;

	@BeforeAll
	static void connect() throws Exception {
		client = TestServer.client();
		testing = client.testing();
		// Registered before any test, so events from every test are captured; it is removed in
		// disconnect.
		bus().addListener(LISTENER);
	}

	@AfterAll
	static void disconnect() {
		bus().removeListener(LISTENER);
		client.close();
	}

	private static MessageBus bus() {
		return FlintServerApp.getCurrentServer().flintEnv().getMessageBus();
	}

	private static List<String> eventsOf(RequestStatus status) {
		// Status objects are compared by identity, so this relies on each event of one request
		// carrying the same RequestStatus; names come out in delivery order, for example
		// ["Started", "TimedOut"].
		return EVENTS.stream().filter(e -> e.getRequestStatus() == status)
				.map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
	}

	/** The client's last request of the type with the event; the bus delivers in order. */
	private static RequestStatus awaitLast(long clientId, String type, Class<? extends RequestEvents.Base> event) throws Exception {
		// Polls for up to 20 s, every 50 ms.
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			// Scans from the newest event so that the latest matching request wins.
			for (int i = EVENTS.size() - 1; i >= 0; i--) {
				RequestStatus s = EVENTS.get(i).getRequestStatus();
				if (event.isInstance(EVENTS.get(i)) && type.equals(s.getRequestType()) && clientId == s.getClient().getClientId()) {
					return s;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + event.getSimpleName() + " for " + type);
	}

	@Test
	void j37_predictServiceNotRegisteredOthersServed() throws Exception {
		List<String> services = client.core().getRegisteredServices();
		assertFalse(services.contains("PredictService"));
		assertTrue(services.containsAll(Arrays.asList("CoreService", "DatasetService", "QueryService",
				"RowBufferService", "TestingService")), services.toString());
	}

	@Test
	void j38_diagnosticsDump() throws Exception {
		// the configured port (the shared server binds "-p 0"; the bound one is announced by --portFile)
		Map<String, String> conf = testing.getFlintConf();
		// The busy pool allows one permit, which j42 relies on.
		assertEquals("0", conf.get("flint.port"));
		assertEquals("1", conf.get("flint.workload.pools.busy.maxPermits"));
		assertEquals("FAIR", testing.getSparkConf().get("spark.scheduler.mode"));
		// Environment and system properties match this JVM's because the server runs in-process.
		assertEquals(System.getenv("PATH"), testing.getEnv().get("PATH"));
		assertEquals(System.getProperty("java.version"), testing.getSystemProperties().get("java.version"));
		assertTrue(testing.getJVMInputArguments().stream().anyMatch(a -> a.startsWith("-javaagent")));
	}

	@Test
	void j39_requestContextMdcAndLocalProperties() throws Exception {
		try (TestClient c = TestServer.client()) {
			// Context keys with the "mdc." prefix become MDC entries without the prefix, alongside
			// flintClientId and flintClientAddr, which the server adds.
			c.context.put("mdc.user", "alice");
			c.context.put("request.priority", "HIGH");
			TestingService.Client t = c.testing();
			assertEquals(c.context, t.getFlintRequestContextualProperties());

			Map<String, String> mdc = t.getFlintRequestMdc();
			assertEquals("alice", mdc.get("user"));
			assertEquals(String.valueOf(c.core().getClientId()), mdc.get("flintClientId"));
			assertTrue(mdc.get("flintClientAddr").contains("127.0.0.1"), mdc.toString());
			assertFalse(mdc.containsKey("mdc.user"));

			Map<String, String> props = t.getSparkLocalProperties();
			// The request id also forms the job group "flint-job.<id>", which j42 uses to find the
			// Spark job.
			String requestId = props.get("mdc.flintRequestId");
			assertEquals("alice", props.get("mdc.user"));
			assertEquals("flint-job." + requestId, props.get("spark.jobGroup.id"));
			assertEquals("Job " + requestId, props.get("spark.job.description"));
			assertEquals("true", props.get("spark.job.interruptOnCancel"));
			assertEquals("high-priority", props.get("spark.scheduler.pool"));
		}
	}

	@Test
	void j40_busySparkJob() throws Exception {
		long start = System.nanoTime();
		// A one-second busy job returns true and takes at least 1000 ms.
		assertTrue(testing.launchBusySparkJob(1));
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 1000);
	}

	@Test
	void j41_requestTrackingAndEvents() throws Exception {
		try (TestClient c = TestServer.client()) {
			long id = c.core().getClientId();
			// A one-second request timeout makes the 30-second job time out; the call returns
			// false instead of throwing.
			c.context.put("request.timeoutSeconds", "1");
			assertFalse(c.testing().launchBusySparkJob(30));
			RequestStatus timedOut = awaitLast(id, "LAUNCH_BUSY_SPARK_JOB", RequestEvents.TimedOut.class);
			assertEquals(RequestStatus.State.TIMED_OUT, timedOut.getState());

			assertThrowsNoSuchBuffer(c);
			RequestStatus failed = awaitLast(id, "ROWBUFFER_GET", RequestEvents.Failed.class);
			assertInstanceOf(NoSuchRowBufferException.class, failed.getError());

			c.context.clear();
			// With the timeout removed, a zero-second job completes.
			assertTrue(c.testing().launchBusySparkJob(0));
			RequestStatus completed = awaitLast(id, "LAUNCH_BUSY_SPARK_JOB", RequestEvents.Completed.class);
			assertEquals(RequestStatus.State.COMPLETED, completed.getState());

			// the first end wins: the timed-out handler's own end posts nothing more
			assertEquals(Arrays.asList("Started", "TimedOut"), eventsOf(timedOut));
			assertEquals(Arrays.asList("Started", "Failed"), eventsOf(failed));
			assertEquals(Arrays.asList("Started", "Completed"), eventsOf(completed));
		}
	}

	@Test
	void j41_lateInterruptSparesTheNextCall() throws Exception {
		RequestManager manager = FlintServerApp.getCurrentServer().flintEnv().getRequestManager();
		// The test thread acts as the request handler, and the request's client interrupts it on
		// cancel.
		Thread handler = Thread.currentThread();
		Semaphore left = new Semaphore(0);
		RequestStatus status = manager.createRequest(new SystemClient() {
			@Override
			public void interrupt() {
				handler.interrupt();
			}
		}, "TEST", null, null);
		manager.startRequest(status, 0);
		// the initiator's address is read after the cancel and before the interrupt
		Thread canceller = new Thread(() -> manager.cancelByRequestId(new SystemClient() {
			@Override
			public String getRemoteAddressString() {
				left.acquireUninterruptibly();
				return "initiator";
			}
		}, status.getRequestId()));
		canceller.start();
		// Spins until the cancel flag is set, meaning the canceller is now blocked in
		// getRemoteAddressString.
		while (!status.hasCanceled()) {
			Thread.onSpinWait();
		}
		// Finishing a canceled request throws CancellationException.
		assertThrows(CancellationException.class, () -> manager.finishRequest(status, null));
		// Releasing the semaphore lets the canceller continue to its interrupt step.
		left.release();
		while (canceller.isAlive()) {
			Thread.onSpinWait();
		}
		// The late interrupt must not reach the handler thread, since it would hit its next call;
		// Thread.interrupted() also clears any flag.
		assertFalse(Thread.interrupted());
	}

	private static void assertThrowsNoSuchBuffer(TestClient c) {
		try {
			c.rowBuffer().getRowBuffer("no-such-buffer");
			// AssertionError is an Error, so the catch (Exception) below does not swallow it.
			throw new AssertionError("no exception");
		} catch (NoSuchRowBufferException expected) {
			// the Failed event carries it
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	@Test
	void j42_workloadManagement() throws Exception {
		SparkContext sc = FlintServerApp.getCurrentServer().flintEnv().getSparkSession().sparkContext();
		try (TestClient first = TestServer.client(); TestClient second = TestServer.client()) {
			long firstId = first.core().getClientId();
			// Runs a four-second busy job asynchronously and holds the busy pool's single permit.
			CompletableFuture<Boolean> holder = first.busyJob(4);
			// wait until the first holds the pool's only permit and runs its Spark job
			RequestStatus running = awaitLast(firstId, "LAUNCH_BUSY_SPARK_JOB", RequestEvents.Started.class);
			long end = System.currentTimeMillis() + 20_000;
			// Waits until Spark reports a job in that request's group, so the second request
			// arrives while the permit is truly held.
			while (sc.statusTracker().getJobIdsForGroup("flint-job." + running.getRequestId()).length == 0
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}

			// With the permit taken, the second busy job is refused with WORKLOAD_MANAGEMENT and
			// returns false.
			assertFalse(second.testing().launchBusySparkJob(4));
			RequestStatus refused = awaitLast(second.core().getClientId(), "LAUNCH_BUSY_SPARK_JOB", RequestEvents.Failed.class);
			assertEquals(CancellationReason.WORKLOAD_MANAGEMENT, ((CancellationException) refused.getError()).getReason());
			// other request types use the default pool
			assertEquals("alice", withContext(second, "mdc.user", "alice").testing().getFlintRequestMdc().get("user"));
			assertTrue(holder.get(30, TimeUnit.SECONDS));
		}
	}

	private static TestClient withContext(TestClient c, String key, String value) {
		// Mutates the client's context and returns the same client so the call can be chained.
		c.context.put(key, value);
		return c;
	}

	@Test
	void j43_requestPriorityToSchedulerPool() throws Exception {
		try (TestClient c = TestServer.client()) {
			Map<String, String> pools = new HashMap<>();
			// Priority names match regardless of case; an unknown value such as "urgent" sets no
			// pool, so the property is null.
			for (String priority : new String[] { "low", "Normal", "HIGH", "urgent" }) {
				c.context.put("request.priority", priority);
				pools.put(priority, c.testing().getSparkLocalProperties().get("spark.scheduler.pool"));
			}
			Map<String, String> expected = new HashMap<>();
			expected.put("low", "low-priority");
			expected.put("Normal", "default");
			expected.put("HIGH", "high-priority");
			expected.put("urgent", null);
			assertEquals(expected, pools);
		}
	}

	@Test
	void j44_logCorrelation() throws Exception {
		List<LogEvent> lines = new CopyOnWriteArrayList<>();
		// Captures only the busy job's log line; toImmutable copies the event because Log4j may
		// reuse mutable event objects.
		AbstractAppender appender = new AbstractAppender("j44", null, null, false, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				if (event.getMessage().getFormattedMessage().startsWith("Client initiated busy Spark job")) {
					lines.add(event.toImmutable());
				}
			}
		};
		appender.start();
		Logger root = (Logger) LogManager.getRootLogger();
		root.addAppender(appender);
		try (TestClient c = TestServer.client()) {
			c.context.put("mdc.user", "bob");
			assertTrue(c.testing().launchBusySparkJob(0));
		} finally {
			root.removeAppender(appender);
		}
		// One busy job logs exactly one such line, whose context data holds the MDC.
		assertEquals(1, lines.size());
		Map<String, String> mdc = lines.get(0).getContextData().toMap();
		assertEquals("bob", mdc.get("user"));
		assertTrue(mdc.containsKey("flintRequestId") && mdc.containsKey("flintClientId") && mdc.containsKey("flintClientAddr"), mdc.toString());
	}

	/** Needs the AspectJ task decorators (J57). */
	@Test
	void j39_j44_taskMdc() throws Exception {
		try (TestClient c = TestServer.client()) {
			c.context.put("mdc.user", "alice");
			// Returns the MDC seen inside a Spark task, so request context must reach the
			// executors.
			Map<String, String> mdc = c.testing().getSparkTaskMdc();
			assertEquals("alice", mdc.get("user"));
			assertTrue(mdc.containsKey("flintRequestId"), mdc.toString());
		}
	}
}
