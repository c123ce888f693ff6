/*
 * Starts one FlintServer for the whole test JVM and gives out its port to clients. On the first
 * call, get() writes an app.properties into a fresh temp folder. The file holds a workload pool
 * for LAUNCH_BUSY_SPARK_JOB with one permit, the Spark settings and a newly generated RSA pair for
 * the encrypted file system. get() then runs FlintServerApp.runServer on a daemon thread and
 * blocks until a listener reports the start. The server is cached in a static field, so later
 * calls and client() reuse it, and write() puts test files in the same folder.
 */
package com.ibm.ba.flint.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/**
 * The one server that the Thrift tests share, started once per test JVM through
 * {@link FlintServerApp#runServer(String[])} with an {@code --appConf} file, as the command line
 * starts it. The lifecycle test stops it last.
 */
public final class TestServer {

	/** A folder for the tests' files, made once. */
	public static final Path DIR;

	/**
	 * Set only inside the synchronized get(), and null until its first call finishes.
	 */
	private static FlintServer server;

	static {
		try {
			DIR = Files.createTempDirectory("flint-test");
		} catch (Exception ex) {
			// A failure here fails class initialization, so every later use of TestServer in this
			// JVM throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(ex);
		}
	}

	private TestServer() {
	}

	/**
	 * Synchronized, so that concurrent first calls start a single server; the null check runs
	 * under the same lock.
	 */
	public static synchronized FlintServer get() throws Exception {
		if (null == server) {
			// A fresh 2048-bit pair per JVM; its X.509 public and PKCS#8 private encodings go into
			// the config as Base64.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			Base64.Encoder base64 = Base64.getEncoder();
			Path conf = DIR.resolve("app.properties");
			Files.write(conf, String.join("\n",
					"flint.workload.policy=com.ibm.ba.flint.server.request.DefaultWorkloadPolicy",
					"flint.workload.pools.busy.requestTypes=LAUNCH_BUSY_SPARK_JOB",
					"flint.workload.pools.busy.maxPermits=1",
					"flint.workload.pools.busy.acquireTimeoutSec=1",
					"spark.ui.port=0",
					"spark.scheduler.mode=FAIR",
					"spark.io.encryption.enabled=true",
					"spark.hadoop.fs.file.impl=com.ibm.ba.flint.hadoop.fs.SecurityAgnosticRawLocalFileSystem",
					"spark.hadoop.hadoop.security.group.mapping=com.ibm.ba.flint.hadoop.fs.EmptyGroupMappingServiceProvider",
					"spark.user.groups.mapping=com.ibm.ba.flint.server.util.spark.EmptyGroupMappingServiceProvider",
					"spark.hadoop.fs.efile.impl=com.ibm.ba.flint.server.util.hadoop.CompensatingEncryptedFileSystem",
					"spark.hadoop.fs.efs.key.public=" + base64.encodeToString(keys.getPublic().getEncoded()),
					"spark.hadoop.fs.efs.key.private=" + base64.encodeToString(keys.getPrivate().getEncoded()))
					.getBytes(StandardCharsets.UTF_8));

			CountDownLatch started = new CountDownLatch(1);
			// Registered before runServer is called, so it is in place when the start event fires;
			// the latch lets this thread wait on a server running on another thread.
			FlintServerApp.setExtraListener(new NoOpServerListener() {
				@Override
				public void onServerStarted(FlintServer s) {
					started.countDown();
				}
			});
			Thread thread = new Thread(() -> {
				try {
					FlintServerApp.runServer(new String[] { "-p", "0", "--appConf", conf.toString(),
							"--scratchDir", DIR.resolve("scratch").toString() });
				} catch (Exception ex) {
					// A failure is only printed; get() then never sees the start event and throws
					// after the 180-second wait.
					ex.printStackTrace();
				}
			}, "test-server");
			// Daemon, so a server that is still running does not keep the test JVM from exiting.
			thread.setDaemon(true);
			thread.start();
			if (!started.await(180, TimeUnit.SECONDS)) {
				throw new IllegalStateException("the test server did not start");
			}
			server = FlintServerApp.getCurrentServer();
		}
		return server;
	}

	/** A new connection to the shared server; each is a client of its own. */
	public static TestClient client() throws Exception {
		return new TestClient(get().getLocalPort());
	}

	public static Path write(String name, String content) throws Exception {
		Path file = DIR.resolve(name);
		// Replaces any earlier file of the same name in DIR, so tests sharing the JVM need
		// distinct names.
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
