/*
 * Starts the server as child JVMs through FlintProcess and checks exit codes and console output
 * for expected messages. Each test builds its inputs (configuration files, a port file, a key
 * store, a log-receiving socket) in the per-test temporary directory. It starts its processes
 * inside try-with-resources, so they are closed even when an assertion fails, and waits for output
 * markers before asserting. The startup test drives the process through stdin: it first feeds
 * configuration, then closes stdin to stop it. The TLS test gathers log lines sent over a socket
 * on a background thread into a concurrent list.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The command line in child JVMs: J01–J06, J09, J54, J55. */
class CommandLineTest {

	/**
	 * Parses each console line as a log event in the quiet JSON test; a line that is not JSON
	 * makes readTree throw and fails the test.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * JUnit gives each test its own directory, so fixed names such as "port" or "console.xml"
	 * never collide between tests.
	 */
	@TempDir
	Path tmp;

	/**
	 * Writes each argument as one line and returns the path, so it can be passed straight on as an
	 * option value or a URI.
	 */
	private Path write(String name, String... lines) throws Exception {
		return Files.write(tmp.resolve(name), Arrays.asList(lines));
	}

	/**
	 * Waits for the exit code using the limit 120, then requires the text in the output; both
	 * failures print the whole output for diagnosis.
	 */
	private static void assertExit(int code, FlintProcess process, String text) throws Exception {
		assertEquals(code, process.exitCode(120), process::output);
		assertTrue(process.output().contains(text), process::output);
	}

	@Test
	void j02_usage() throws Exception {
		// The usage option prints help and exits with 0 before the server starts, as the last
		// assertion below checks.
		try (FlintProcess usage = FlintProcess.start(null, Collections.emptyList(), "-u")) {
			assertExit(0, usage, "Welcome to Flint Version");
			for (String option : Arrays.asList("usage", "host", "port", "clientTimeout", "minWorkers", "maxWorkers", "appConf",
					"appConfStdIn", "scratchDir", "buffersDir", "resultCacheDir", "metricsConf", "metricsNS", "disableSparkUI",
					"keepAliveByStdIn", "quiet", "portFile")) {
				// Requiring a space or newline after the name stops a prefix from matching:
				// "-appConf " is not satisfied by "-appConfStdIn".
				assertTrue(usage.output().contains("-" + option + " ") || usage.output().contains("-" + option + "\n"), option);
			}
			// These three options print their short and long forms joined by a comma.
			assertTrue(usage.output().contains("-u,--usage") && usage.output().contains("-h,--host") && usage.output().contains("-p,--port"));
			// J54: the base configuration resolves without -Dlog4j.configuration
			assertFalse(usage.output().contains("[Log4j2Configurator]"), usage::output);
			assertFalse(usage.output().contains("<< Flint is starting >>"));
		}
	}

	@Test
	void j01_commandLineErrors() throws Exception {
		// A log4j configuration with a console appender, used below to show that quiet mode
		// rejects one.
		Path console = write("console.xml", "<Configuration><Appenders><Console name=\"c\"/></Appenders>",
				"<Loggers><Root level=\"INFO\"><AppenderRef ref=\"c\"/></Root></Loggers></Configuration>");
		// The socket on port 0 holds an OS-chosen port so the bind case collides with it; the six
		// processes run concurrently and are all closed at the end of the block.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
				FlintProcess letters = FlintProcess.start(null, Collections.emptyList(), "-p", "abc");
				FlintProcess range = FlintProcess.start(null, Collections.emptyList(), "-p", "70000");
				FlintProcess syntax = FlintProcess.start(null, Collections.emptyList(), "--bogus");
				FlintProcess bind = FlintProcess.start(null, Collections.emptyList(), "-p", Integer.toString(taken.getLocalPort()));
				FlintProcess missing = FlintProcess.start(null, Collections.emptyList(), "--appConf", tmp.resolve("none.properties").toString());
				FlintProcess quiet = FlintProcess.start(null, Arrays.asList("-Dlog4j.configuration=" + console.toUri()), "--quiet")) {
			// Argument errors exit with 1, print a message starting with "!" and then the usage
			// text.
			assertExit(1, letters, "! Illegal argument: port must be an integer");
			assertTrue(letters.output().contains("-portFile <arg>"), "usage follows");
			assertExit(1, range, "! Illegal argument: port must be >= 0 and <= 65535");
			assertExit(1, syntax, "! Invalid command line. Unrecognized option: --bogus");
			// A port already in use passes argument checks and fails only at startup, with exit
			// code 255, as does an unreadable configuration file.
			assertExit(255, bind, "! Failed to start the server.");
			// J03: an unreadable --appConf file
			assertExit(255, missing, "none.properties");
			assertTrue(missing.output().contains("! Failed to start the server."));
			// J06: quiet mode refuses a console appender
			assertExit(255, quiet, "Silent console mode cannot be used");
			// Quiet mode is refused before the welcome banner is printed.
			assertFalse(quiet.output().contains("Welcome to Flint Version"));
		}
	}

	@Test
	void j01_j03_j04_j05_startConfigureAnnounceAndStopByStdin() throws Exception {
		// Precedence is checked against these values: the file's timeout 5000 is overridden by
		// stdin, and its workers.max of 50 overrides the system property 40.
		Path conf = write("app.properties", "flint.client.timeout=5000", "flint.workers.max=50");
		Path portFile = tmp.resolve("port");
		// Port 0 makes the server pick a free port and write it to the port file; keep-alive by
		// stdin makes closing stdin the stop signal used at the end.
		try (FlintProcess flint = FlintProcess.start(null, Arrays.asList("-Dflint.workers.max=40", "-Dflint.workers.min=60"),
				"-p", "0", "--portFile", portFile.toString(), "--disableSparkUI", "--appConf", conf.toString(), "--appConfStdIn",
				"--keepAliveByStdIn")) {
			Writer stdin = new OutputStreamWriter(flint.stdin(), StandardCharsets.UTF_8);
			// Only lines between the begin and end markers count as configuration; "ignored=1"
			// sits outside them and would fail the later flint-prefix check if it leaked into the
			// Flint configuration.
			stdin.write("ignored=1\n==BEGIN-FLINT-CONF==\nflint.client.timeout=60000\nspark.sql.shuffle.partitions=3\n==END-FLINT-CONF==\n");
			// Without the flush the block could stay in the writer's buffer and the server would
			// never see the end marker.
			stdin.flush();
			assertTrue(flint.await("<< Flint is ready to serve >>", 180), flint::output);
			String output = flint.output();
			// The banner must come before the starting marker.
			assertTrue(output.indexOf("Welcome to Flint Version") < output.indexOf("<< Flint is starting >>"), output);
			// J54: the default base configuration logs JSON lines
			assertFalse(output.contains("[Log4j2Configurator]"), output);
			assertTrue(output.contains("{\"timestamp\":"), output);

			// The port file holds the chosen port as ASCII digits.
			String port = new String(Files.readAllBytes(portFile), StandardCharsets.US_ASCII);
			assertTrue(Integer.parseInt(port) > 0, port);
			try (TestClient client = new TestClient(Integer.parseInt(port))) {
				client.core().ping();
				Map<String, String> flintConf = client.testing().getFlintConf();
				// Traced: timeout 5000 (file) becomes 60000 (stdin); workers.max 40 (property)
				// becomes 50 (file); workers.min 60 (property) is then clamped down to 50.
				assertEquals("60000", flintConf.get("flint.client.timeout"));
				assertEquals("50", flintConf.get("flint.workers.max"));
				// minWorkers above maxWorkers is lowered to it
				assertEquals("50", flintConf.get("flint.workers.min"));
				// Stdin keys starting with "spark." go to the Spark configuration, not here.
				assertTrue(flintConf.keySet().stream().allMatch(k -> k.startsWith("flint.")), flintConf.toString());
				Map<String, String> sparkConf = client.testing().getSparkConf();
				assertEquals("3", sparkConf.get("spark.sql.shuffle.partitions"));
				assertEquals("FlintServer", sparkConf.get("spark.app.name"));
				// The disable-UI option shows up as spark.ui.enabled=false.
				assertEquals("false", sparkConf.get("spark.ui.enabled"));
			}

			// With keep-alive by stdin, end of input starts shutdown.
			flint.stdin().close();
			assertTrue(flint.await("<< STDIN Closed - Shutting Down >>", 30), flint::output);
			assertTrue(flint.await("<< Flint has stopped >>", 60), flint::output);
			// The stopping marker must precede the stopped marker, and the process must then exit
			// with 0.
			assertTrue(flint.output().indexOf("<< Flint is stopping >>") < flint.output().indexOf("<< Flint has stopped >>"));
			assertEquals(0, flint.exitCode(60));
		}
	}

	@Test
	void j06_j09_j54_j55_quietJsonLogsTlsAndMetrics() throws Exception {
		// The running JDK's keytool creates a self-signed RSA key store for the TLS server.
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Path keyStore = tmp.resolve("keys.jks");
		Process gen = new ProcessBuilder(keytool, "-genkeypair", "-alias", "flint", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keyStore.toString(), "-storepass", "secret", "-keypass",
				"secret").inheritIO().start();
		// Nothing later works without the key store, so keytool must succeed.
		assertEquals(0, gen.waitFor());
		Path conf = write("tls.properties", "flint.ssl.enabled=true", "flint.ssl.keyStore=" + keyStore, "flint.ssl.keyStorePassword=secret");
		// A Spark console metrics sink reporting every second, so a driver metric line appears
		// soon after start.
		Path metrics = write("metrics.properties", "*.sink.console.class=org.apache.spark.metrics.sink.ConsoleSink",
				"*.sink.console.period=1", "*.sink.console.unit=seconds");

		// Written by the reader thread and read by the test thread, hence a copy-on-write list.
		List<String> received = new CopyOnWriteArrayList<>();
		try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// one connection at a time: log4j's own start-up configuration connects first, and
			// the program's reconfiguration replaces it
			Thread reader = new Thread(() -> {
				// Accepts connections until the listener closes at the end of the outer try;
				// closing it makes accept throw, the catch swallows that, and the loop ends.
				while (!listener.isClosed()) {
					try (Socket socket = listener.accept();
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
						for (String line = in.readLine(); null != line; line = in.readLine()) {
							received.add(line);
						}
					} catch (Exception ex) {
						// the connection or the listener has closed
					}
				}
			});
			// Daemon, so a thread still blocked in accept cannot keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// Sends JSON events both to stdout and to the socket, with Spark loggers limited to
			// WARN.
			Path logConf = write("json.xml", "<Configuration><Appenders><JsonStdOutAppender/>",
					"<JsonSocketAppender remoteHost=\"127.0.0.1\" port=\"" + listener.getLocalPort() + "\"/></Appenders>",
					"<Loggers><Logger name=\"org.apache.spark\" level=\"WARN\"/><Root level=\"INFO\">",
					"<AppenderRef ref=\"JsonStdOutAppender\"/><AppenderRef ref=\"JsonSocketAppender\"/></Root></Loggers></Configuration>");
			Path portFile = tmp.resolve("port");
			// The DEBUG level for the server's own loggers makes the request handler's debug line
			// appear.
			try (FlintProcess flint = FlintProcess.start(null,
					Arrays.asList("-Dlog4j.configuration=" + logConf.toUri(), "-Dlog4j.logger.com.ibm.ba.flint=DEBUG"), "--quiet", "-p", "0",
					"--portFile", portFile.toString(), "--disableSparkUI", "--appConf", conf.toString(), "--metricsConf",
					metrics.toString())) {
				assertTrue(flint.await("Flint is ready to serve", 180), flint::output);
				int port = Integer.parseInt(new String(Files.readAllBytes(portFile), StandardCharsets.US_ASCII));

				// J09: TLS only
				TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
				// The key store also serves as trust store, so the self-signed certificate is
				// accepted; null leaves the trust manager type at its default.
				params.setTrustStore(keyStore.toString(), "secret", null, "JKS");
				try (TestClient client = new TestClient(TSSLTransportFactory.getClientSocket("localhost", port, 0, params))) {
					client.core().ping();
					client.dataset().getDatasets();
				}
				// A plain connection to the TLS-only port must fail with a Thrift exception.
				assertThrows(TException.class, () -> {
					try (TestClient plain = new TestClient(port)) {
						plain.core().ping();
					}
				});
				// The metric name shows the console sink runs; the next wait is for the debug line
				// logged while handling getDatasets.
				assertTrue(flint.await("flint-localhost.driver.", 30), flint::output);
				assertTrue(flint.await("is getting info for all", 10), flint::output);

				// J06, J55: every console line from the banner on (the agent writes before) is a JSON event
				JsonNode banner = null;
				JsonNode debug = null;
				String output = flint.output();
				// Lines before the first JSON object are skipped; every line from there on must
				// parse.
				for (String line : output.substring(output.indexOf("{\"timestamp\"")).split("\n")) {
					JsonNode event = JSON.readTree(line);
					String message = event.get("message").asText();
					if (message.startsWith("Welcome to Flint Version")) {
						banner = event;
					} else if (message.contains("is getting info for all")) {
						debug = event;
					}
				}
				// The banner comes through the SystemOut logger at INFO, with a UTC timestamp
				// ending in "Z" and an explicit null ndc.
				assertEquals("com.ibm.ba.flint.server.SystemOut", banner.get("loggerName").asText());
				assertEquals("INFO", banner.get("level").asText());
				assertTrue(banner.get("timestamp").asText().endsWith("Z"), banner.toString());
				assertTrue(banner.has("ndc") && banner.get("ndc").isNull(), banner.toString());
				// J54: handler debug lines; J55: the request's MDC
				assertEquals("DEBUG", debug.get("level").asText());
				assertTrue(debug.get("mdc").has("flintRequestId"), debug.toString());
				// Socket delivery lags stdout, so the received lines are polled for up to 10
				// seconds.
				long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
				while (received.stream().noneMatch(l -> l.contains("is getting info for all") && l.contains("flintRequestId"))) {
					assertTrue(System.nanoTime() < end, received.toString());
					Thread.sleep(100);
				}
				// The banner must also have reached the socket.
				assertTrue(received.stream().anyMatch(l -> l.contains("Welcome to Flint Version")), received.toString());
			}
		}
	}
}
