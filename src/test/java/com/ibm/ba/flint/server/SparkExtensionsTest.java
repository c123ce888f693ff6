/*
 * Checks that a Spark session extension injector and a task decorator listed as services are
 * picked up by their registrars. Each test first uses the feature through a live client. It then
 * builds a fresh registrar while capturing that registrar's logger, to find the success message.
 * Last, it builds one more under a context class loader whose service file names a class that does
 * not exist, which must raise FlintRuntimeException. Both helpers keep the appender and the
 * context class loader change confined to the action they run.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.spark.sql.SparkSessionExtensions;
import org.apache.spark.sql.catalyst.FunctionIdentifier;
import org.apache.spark.sql.catalyst.expressions.ExpressionInfo;
import org.apache.spark.sql.catalyst.expressions.Upper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.spark.SparkSessionExtensionsInjector;
import com.ibm.ba.flint.spark.SparkSessionExtensionsInjectorRegistrar;
import com.ibm.ba.flint.spark.TaskDecorator;
import com.ibm.ba.flint.spark.TaskDecoratorRegistrar;

import scala.Tuple3;

/** J56 and J57: Spark extension injectors and task decorators found on the class path. */
class SparkExtensionsTest {

	/** Listed in META-INF/services: adds INJECTED_UPPER(s). */
	public static class Injector implements SparkSessionExtensionsInjector {

		@Override
		public void injectExtensions(SparkSessionExtensions extensions) {
			// Registers INJECTED_UPPER with a builder that wraps only the first argument in
			// Spark's Upper expression; any further arguments are ignored.
			extensions.injectFunction(new Tuple3<>(new FunctionIdentifier("INJECTED_UPPER"),
					new ExpressionInfo(Upper.class.getName(), "INJECTED_UPPER"), children -> new Upper(children.head())));
		}
	}

	/** The messages the logger of the class logs while the action runs. */
	private static List<String> logged(Class<?> loggerClass, Executable action) throws Throwable {
		// A copy-on-write list, so messages appended by whatever thread logs are visible to the
		// caller without locking.
		List<String> messages = new CopyOnWriteArrayList<>();
		// The appender is started before it is attached and removed in finally, so only messages
		// logged during the action are captured.
		AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				messages.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// The cast to the core Logger, needed for addAppender, holds only when Log4j core backs
		// the API.
		Logger logger = (Logger) LogManager.getLogger(loggerClass);
		logger.addAppender(appender);
		try {
			action.execute();
		} finally {
			logger.removeAppender(appender);
		}
		return messages;
	}

	/** Runs the action with a service entry naming a missing class for the interface. */
	private static void withBrokenServiceEntry(Class<?> service, Executable action) throws Throwable {
		// Builds a temporary class path root holding only a services entry for the interface,
		// naming a class that cannot be loaded.
		Path dir = Files.createTempDirectory(TestServer.DIR, "services");
		Path entry = Files.createDirectories(dir.resolve("META-INF/services")).resolve(service.getName());
		Files.write(entry, "com.ibm.ba.flint.server.NoSuchClass\n".getBytes(StandardCharsets.UTF_8));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The broken loader delegates to the current one, so the real service entries stay visible
		// with the bad one added; the original context loader is restored in finally even if the
		// action throws.
		try (URLClassLoader broken = new URLClassLoader(new URL[] { dir.toUri().toURL() }, loader)) {
			thread.setContextClassLoader(broken);
			action.execute();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void j56_injectedFunctionWorksInSql() throws Throwable {
		try (TestClient client = TestServer.client()) {
			// The function resolves only if the injector from the services file was applied to the
			// session, and 'abc' must come back upper-cased.
			assertEquals("ABC", client.query().executeSqlToResultSetCacheOFF("SELECT INJECTED_UPPER('abc')", 60, null)
					.getRows().get(0).getValues().get(0).getStringValue());
		}
		assertTrue(logged(SparkSessionExtensionsInjectorRegistrar.class, SparkSessionExtensionsInjectorRegistrar::new)
				.contains("SparkSessionExtensionsInjector (Injector) registered successfully"));
		withBrokenServiceEntry(SparkSessionExtensionsInjector.class,
				() -> assertThrows(FlintRuntimeException.class, SparkSessionExtensionsInjectorRegistrar::new));
	}

	@Test
	void j57_tasksSeeTheRequestMdc() throws Throwable {
		try (TestClient client = TestServer.client()) {
			// A context entry prefixed with mdc. must reach the Spark task's MDC under the key
			// without the prefix, next to the request id.
			client.context.put("mdc.user", "alice");
			Map<String, String> mdc = client.testing().getSparkTaskMdc();
			assertEquals("alice", mdc.get("user"), mdc.toString());
			assertTrue(mdc.containsKey("flintRequestId"), mdc.toString());
		}
		// A fresh registrar scans the services again, and its success message names the decorator
		// by simple class name.
		assertTrue(logged(TaskDecoratorRegistrar.class, TaskDecoratorRegistrar::new)
				.contains("TaskDecorator (ApplyTaskMdcDecorator) registered successfully"));
		withBrokenServiceEntry(TaskDecorator.class, () -> assertThrows(FlintRuntimeException.class, TaskDecoratorRegistrar::new));
	}
}
