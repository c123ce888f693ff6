/*
 * Starts the Flint server from the command line: it sets up logging, parses options, builds a
 * FlintServer from config files, standard input and option values, then runs it on the calling
 * thread. runServer fixes the order: logging first, an early return for usage, optional console
 * silencing, replacement of the Hadoop login user, banner, build, listener, shutdown hook and
 * finally run. While run executes, the server is published in a volatile static field, which the
 * finally block clears. main turns command-line and argument errors into usage output with exit
 * code 1 and any other failure into exit code -1. A nested listener prints lifecycle messages and
 * forwards every event to an optional extra listener that package code can install.
 */
package com.ibm.ba.flint.server;

import com.ibm.ba.flint.server.logging.Log4j2Configurator;
import com.ibm.ba.flint.server.logging.LoggingPrintStream;
import com.ibm.ba.flint.server.util.SystemStreamsProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class for running the Flint Server.
 *
 */
public class FlintServerApp {

	/**
	 * The %s receives the package implementation version, or "1.0" when none is available.
	 */
	private static final String BANNER_TEMPLATE = "Welcome to Flint Version %s";

	private static final String CL_ARG_USAGE = "usage";
	private static final String CL_ARG_HOST = "host";
	private static final String CL_ARG_PORT = "port";
	private static final String CL_ARG_CLIENT_TIMEOUT = "clientTimeout";
	private static final String CL_ARG_MIN_WORKERS = "minWorkers";
	private static final String CL_ARG_MAX_WORKERS = "maxWorkers";
	private static final String CL_ARG_DISABLE_SPARK_UI = "disableSparkUI";
	private static final String CL_ARG_SCRATCH_DIR = "scratchDir";
	private static final String CL_ARG_BUFFERS_DIR = "buffersDir";
	private static final String CL_ARG_RESULT_CACHE_DIR = "resultCacheDir";
	private static final String CL_ARG_APP_CONF = "appConf";
	private static final String CL_ARG_APP_CONF_STD_IN = "appConfStdIn";
	private static final String CL_ARG_METRICS_CONF = "metricsConf";
	private static final String CL_ARG_METRICS_NS = "metricsNS";
	private static final String CL_ARG_KEEP_ALIVE_BY_STDIN = "keepAliveByStdIn";
	private static final String CL_ARG_QUIET = "quiet";
	private static final String CL_ARG_PORT_FILE = "portFile";


	/**
	 * Marker lines that bound the property block read from standard input; they must match a whole
	 * line exactly, with no trimming.
	 */
	private static final String APP_CONF_STDIN_HEADER = "==BEGIN-FLINT-CONF==";
	private static final String APP_CONF_STDIN_FOOTER = "==END-FLINT-CONF==";

	/**
	 * Only usage, host and port also get the short forms -u, -h and -p; a true third argument
	 * means the option takes a value.
	 */
	private static final Options CL_OPTIONS = new Options();
	static {

		CL_OPTIONS.addOption("u", CL_ARG_USAGE, false, "Shows this usage message.");
		CL_OPTIONS.addOption("h", CL_ARG_HOST, true, "The host address to bind.\nDefault: " + FlintConf.DEFAULT_HOST);
		CL_OPTIONS.addOption("p", CL_ARG_PORT, true, "The port number to listen on.\nDefault: " + FlintConf.DEFAULT_PORT);
		CL_OPTIONS.addOption(CL_ARG_CLIENT_TIMEOUT, true, "The client timeout (milliseconds). Set to 0 to disable timeout.\nDefault: " + FlintConf.DEFAULT_CLIENT_TIMEOUT);
		CL_OPTIONS.addOption(CL_ARG_MIN_WORKERS, true, "The minimum number of worker threads.\nDefault: " + FlintConf.DEFAULT_WORKERS_MIN);
		CL_OPTIONS.addOption(CL_ARG_MAX_WORKERS, true, "The maximum number of worker threads. Must be > 0.\nDefault: " + FlintConf.DEFAULT_WORKERS_MAX);
		CL_OPTIONS.addOption(CL_ARG_APP_CONF, true, "The path to the application configuration file.\nMultiple files will be merged.");
		CL_OPTIONS.addOption(CL_ARG_APP_CONF_STD_IN, false, "Read application configuration from STDIN.");
		CL_OPTIONS.addOption(CL_ARG_SCRATCH_DIR, true, "A local directory for temporary storage.");
		CL_OPTIONS.addOption(CL_ARG_BUFFERS_DIR, true, "A shared directory to perist row buffer state.");
		CL_OPTIONS.addOption(CL_ARG_RESULT_CACHE_DIR, true, "A shared directory to cache serialized results.");
		CL_OPTIONS.addOption(CL_ARG_METRICS_CONF, true, "The path to the Spark metrics configuration file.");
		CL_OPTIONS.addOption(CL_ARG_METRICS_NS, true, "The metrics namespace.");
		CL_OPTIONS.addOption(CL_ARG_DISABLE_SPARK_UI, false, "Completely disables the Spark UI feature.");
		CL_OPTIONS.addOption(CL_ARG_KEEP_ALIVE_BY_STDIN, false, "Shutdown the server when STDIN closes.\nEnsures process does not outlive its parent.");
		CL_OPTIONS.addOption(CL_ARG_QUIET, false, "Keeps the console quiet by redirecting all output to the logs.");
		CL_OPTIONS.addOption(CL_ARG_PORT_FILE, true, "A local file to write the bind port to (as text).\nUsed to announce the selection of an ephemeral port.");

	}

	/**
	 * volatile so other threads see the server; it is non-null only while runServer is inside
	 * server.run().
	 */
	private static volatile FlintServer currentServer;
	/**
	 * Optional second listener that receives every event after the console output; null means
	 * none.
	 */
	private static volatile FlintServerListener extraListener;

	private FlintServerApp() {
		// nothing
	}

	/**
	 * Main method for running the Flint Server.
	 *
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {

		// ParseException comes from the option parser, including for unknown options;
		// IllegalArgumentException comes, for example, from buildServer when a numeric option is
		// not an integer.
		try {

			runServer(args);

		} catch (ParseException ex) {

			System.out.flush();
			System.out.println("! Invalid command line. " + ex.getMessage());
			System.out.println();
			System.out.flush();
			printUsage();

			System.exit(1);

		} catch (IllegalArgumentException ex) {

			System.out.flush();
			System.out.println();
			System.out.println("! Illegal argument: " + ex.getMessage());
			System.out.println();
			printUsage();

			System.exit(1);

		} catch (Exception ex) {

			System.err.flush();
			System.out.flush();

			System.out.println();
			System.out.println("! Failed to start the server.");
			System.out.println();
			ex.printStackTrace(System.out);

			System.exit(-1);
		}

	}

	public static void runServer(String[] args) throws Exception {
		// Logging must be configured first because silenceConsole inspects the appenders this step
		// installs.
		configureLog4J();

		CommandLine cl = parseCommandLine(args);

		// With usage, the banner and help are printed and nothing is built or run, whatever other
		// options are given.
		if (cl.hasOption(CL_ARG_USAGE)) {
			printBanner();
			printUsage();
			return;
		}

		if (cl.hasOption(CL_ARG_QUIET)) {
			silenceConsole();
		}

		applyUserGroupInformationHack();

		printBanner();

		// buildServer may also write the port file, so that file exists only once the server has
		// been built.
		FlintServer server = buildServer(cl);

		server.setServerListener(new ServerListener());

		// Registered before run so that a JVM shutdown while the server runs triggers a graceful
		// stop.
		registerShutdownHook(server);

		currentServer = server;

		try {

			server.run();

		} finally {

			// Cleared in finally so the field is reset even when run throws.
			currentServer = null;

		}
	}

	/*
	 * Configures log4j2 using the supplied Log4j2Configurator support class.
	 */
	private static void configureLog4J() {

		Log4j2Configurator configurator = new Log4j2Configurator();
		configurator.configure();

	}

	private static void silenceConsole() {

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = ctx.getConfiguration();

		// Both loggers that will receive the redirected output are checked, including appenders
		// inherited from their parents; a ConsoleAppender on either makes this throw instead of
		// redirecting.
		if (hasConsoleAppender(configuration.getLoggerConfig("com.ibm.ba.flint.server.SystemOut"))
				|| hasConsoleAppender(configuration.getLoggerConfig("com.ibm.ba.flint.server.SystemErr"))) {

			throw new IllegalStateException("Silent console mode cannot be used in conjunction with "
					+ "org.apache.logging.log4j.core.appender.ConsoleAppender. Please configure log4j with a different appender.");

		}

		Logger sysOutLogger = LoggerFactory.getLogger("com.ibm.ba.flint.server.SystemOut");
		Logger sysErrLogger = LoggerFactory.getLogger("com.ibm.ba.flint.server.SystemErr");

		// From here on, output written through the proxied standard streams goes to these two
		// loggers rather than to the console.
		SystemStreamsProxy.setSystemOutDelegate(new LoggingPrintStream(sysOutLogger));
		SystemStreamsProxy.setSystemErrDelegate(new LoggingPrintStream(sysErrLogger));

	}

	/**
	 * Recurses up the parent chain: returns true at the first level that holds a ConsoleAppender,
	 * and false once a level with no parent has been checked without a match.
	 */
	private static boolean hasConsoleAppender(LoggerConfig loggerConfig) {

		Predicate<Appender> matcher = appender -> (appender instanceof ConsoleAppender);

		if (loggerConfig.getAppenders().values().stream().anyMatch(matcher)) {
			return true;
		}

		if (null != loggerConfig.getParent()) {
			return hasConsoleAppender(loggerConfig.getParent());
		}

		return false;

	}

	/**
	 * Makes a remote user named DUMMY_USER, created without credentials, the Hadoop login user for
	 * the whole process, before any server component is built.
	 */
	private static void applyUserGroupInformationHack() {

		// install a dummy remote user as the Hadoop login user
		UserGroupInformation info = UserGroupInformation.createRemoteUser("DUMMY_USER");

		UserGroupInformation.setLoginUser(info);

	}

	static FlintServer getCurrentServer() {
		return currentServer;
	}

	static void setExtraListener(FlintServerListener listener) {
		extraListener = listener;
	}

	private static void printBanner() {

		// Read from the package's manifest attributes; null when none are available, for example
		// when running from unpacked classes.
		String version = FlintServerApp.class.getPackage().getImplementationVersion();

		if (null == version) {
			version = "1.0";
		}

		System.out.println(String.format(BANNER_TEMPLATE, version));
	}

	private static void printUsage() {

		HelpFormatter formatter = new HelpFormatter();

		// Flushing both streams first keeps earlier output from interleaving with the help text.
		System.err.flush();
		System.out.flush();

		// The command name is a single space, so the usage line shows no program name.
		formatter.printHelp(" ", CL_OPTIONS);

		System.out.println();
		System.out.flush();

	}

	private static CommandLine parseCommandLine(String[] args) throws ParseException {

		CommandLineParser clParser = new BasicParser();

		return clParser.parse(CL_OPTIONS, args);
	}

	private static FlintServer buildServer(CommandLine cl) throws Exception {

		FlintServerBuilder fsb = new FlintServerBuilder();

		//
		// read application config
		//

		if (cl.hasOption(CL_ARG_APP_CONF)) {
			// Config files reach the builder before any single option setter; the stdin config, if
			// requested, is passed to setFlintConf again later.
			readAppConfFiles(fsb, cl.getOptionValues(CL_ARG_APP_CONF));
		}

		//
		// read command line args
		//

		if (cl.hasOption(CL_ARG_HOST)) {
			fsb.setHost(cl.getOptionValue(CL_ARG_HOST));
		}

		if (cl.hasOption(CL_ARG_PORT)) {

			// A non-integer such as --port abc becomes IllegalArgumentException("port must be an
			// integer"), so main prints it with usage and exits with 1.
			try {
				fsb.setPort(Integer.parseInt(cl.getOptionValue(CL_ARG_PORT)));
			} catch (NumberFormatException ex) {

				throw new IllegalArgumentException("port must be an integer", ex);
			}

		}

		if (cl.hasOption(CL_ARG_CLIENT_TIMEOUT)) {

			try {
				fsb.setClientTimeout(Integer.parseInt(cl.getOptionValue(CL_ARG_CLIENT_TIMEOUT)));
			} catch (NumberFormatException ex) {

				throw new IllegalArgumentException("clientTimeout must be an integer", ex);
			}

		}

		if (cl.hasOption(CL_ARG_MIN_WORKERS)) {

			try {
				fsb.setMinWorkers(Integer.parseInt(cl.getOptionValue(CL_ARG_MIN_WORKERS)));
			} catch (NumberFormatException ex) {

				throw new IllegalArgumentException("minWorkers must be an integer", ex);
			}

		}

		if (cl.hasOption(CL_ARG_MAX_WORKERS)) {

			try {
				fsb.setMaxWorkers(Integer.parseInt(cl.getOptionValue(CL_ARG_MAX_WORKERS)));
			} catch (NumberFormatException ex) {

				throw new IllegalArgumentException("maxWorkers must be an integer", ex);
			}

		}

		if (cl.hasOption(CL_ARG_SCRATCH_DIR)) {
			fsb.setScratchDir(cl.getOptionValue(CL_ARG_SCRATCH_DIR));
		}

		if (cl.hasOption(CL_ARG_BUFFERS_DIR)) {
			fsb.setBuffersDir(cl.getOptionValue(CL_ARG_BUFFERS_DIR));
		}

		if (cl.hasOption(CL_ARG_RESULT_CACHE_DIR)) {
			fsb.setResultCacheStorageDir(cl.getOptionValue(CL_ARG_RESULT_CACHE_DIR));
		}

		if (cl.hasOption(CL_ARG_METRICS_CONF)) {
			fsb.setMetricsConfFile(cl.getOptionValue(CL_ARG_METRICS_CONF));
		}

		if (cl.hasOption(CL_ARG_METRICS_NS)) {
			fsb.setMetricsNamespace(cl.getOptionValue(CL_ARG_METRICS_NS));
		}


		// A flag with no value: its presence alone disables the UI.
		if (cl.hasOption(CL_ARG_DISABLE_SPARK_UI)) {
			fsb.setSparkUIDisabled(true);
		}

		// Read after all other options; this blocks until the footer line or the end of standard
		// input.
		if (cl.hasOption(CL_ARG_APP_CONF_STD_IN)) {
			readAppConfStdIn(fsb);
		}

		if (cl.hasOption(CL_ARG_KEEP_ALIVE_BY_STDIN)) {
			fsb.setKeepAliveByStdIn(true);
		}

		FlintServer fs = fsb.build();

		if (cl.hasOption(CL_ARG_PORT_FILE)) {
			// Uses the port reported by the built server, so a port chosen by the system at bind
			// time is what gets written; FileUtils creates missing parent directories.
			FileUtils.writeStringToFile(new File(cl.getOptionValue(CL_ARG_PORT_FILE)), Integer.toString(fs.getLocalPort()));
		}

		return fs;
	}

	/**
	 * Each file is loaded into a fresh Properties and applied to one shared FlintConf in
	 * command-line order, so with --appConf a --appConf b, a key present in both is set from b
	 * last. A missing file throws from openInputStream and ends startup.
	 */
	private static void readAppConfFiles(FlintServerBuilder fsb, String[] confFiles) throws IOException {

		FlintConf conf = new FlintConf();

		for (String path : confFiles) {

			Properties fileProps = new Properties();

			try (InputStream in = FileUtils.openInputStream(Paths.get(path).toFile())) {
				fileProps.load(in);
			}

			conf.setAll(fileProps);

		}

		fsb.setFlintConf(conf);

	}

	/**
	 * Lines before the header are discarded, then lines up to the footer are joined with '\n' and
	 * parsed as one properties document. For the input "noise", header, "a=1", footer, the result
	 * is {a=1}. If the header never appears, or the stream ends before the footer, whatever was
	 * gathered, possibly nothing, still becomes the FlintConf.
	 */
	private static void readAppConfStdIn(FlintServerBuilder fsb) throws IOException {

		BufferedReader stdInReader = new BufferedReader(new InputStreamReader(System.in));

		StringBuilder propertyBuffer = new StringBuilder();
		boolean sawHeader = false;

		while (true) {

			String line = stdInReader.readLine();

			if (null == line) {
				break;
			}

			if (!sawHeader) {

				if (APP_CONF_STDIN_HEADER.equals(line)) {
					sawHeader = true;
				}

				continue;
			}

			// The footer ends reading without closing standard input.
			if (APP_CONF_STDIN_FOOTER.equals(line)) {
				break;
			}

			propertyBuffer.append(line).append('\n');

		}

		Properties props = new Properties();
		props.load(new StringReader(propertyBuffer.toString()));

		fsb.setFlintConf(new FlintConf(props));

	}

	/**
	 * The hook acts only when the server has started and no stop is already under way, so it does
	 * not repeat a stop the server began on its own.
	 */
	private static void registerShutdownHook(FlintServer server) {

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {

			if (server.hasStarted() && !server.isStopRequested()) {

				System.out.println("<< Shutdown Requested >>");
				System.out.println();
				System.out.flush();

				server.stop();

				try {
					// Waits at most 30 * 1000 = 30000 ms; an interrupt ends the wait early and is
					// ignored.
					server.awaitStopped(30 * 1000L);
				} catch (InterruptedException e) {
					// ignore error. Our hook is already stopping.
				}

			}

		}));

	}

	/**
	 * extraListener is read afresh on every event, so a listener installed after startup still
	 * receives later events; client events produce no console output and are only forwarded.
	 */
	private static final class ServerListener implements FlintServerListener {

		@Override
		public void onServerStarting(FlintServer server) {

			System.out.println();
			System.out.println("<< Flint is starting >>");
			System.out.println();
			System.out.flush();

			if (null != extraListener) {
				extraListener.onServerStarting(server);
			}

		}

		@Override
		public void onServerStarted(FlintServer server) {

			System.out.println();
			System.out.println("<< Flint is ready to serve >>");
			System.out.println();
			System.out.flush();

			if (null != extraListener) {
				extraListener.onServerStarted(server);
			}

		}

		@Override
		public void onServerStopping(FlintServer server) {

			System.out.println();
			System.out.println("<< Flint is stopping >>");
			System.out.println();
			System.out.flush();

			if (null != extraListener) {
				extraListener.onServerStopping(server);
			}

		}

		@Override
		public void onServerStopped(FlintServer server) {

			System.out.println();
			System.out.println("<< Flint has stopped >>");
			System.out.println();
			System.out.flush();

			if (null != extraListener) {
				extraListener.onServerStopped(server);
			}

		}

		@Override
		public void onClientDisconnected(FlintServer server, Client client) {

			if (null != extraListener) {
				extraListener.onClientDisconnected(server, client);
			}

		}

		@Override
		public void onClientConnected(FlintServer server, Client client) {

			if (null != extraListener) {
				extraListener.onClientConnected(server, client);
			}

		}

	}

}
