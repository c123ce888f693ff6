package com.ibm.ba.flint.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The server's main class in a child JVM, started as bin/flint starts it: the test JVM's own flags
 * (Spark's --add-opens list and the AspectJ agent) and class path. Standard output and error are
 * collected together.
 */
public final class FlintProcess implements AutoCloseable {

	private final Process process;
	private final StringBuffer output = new StringBuffer();

	private FlintProcess(Process process) {
		this.process = process;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); null != line; line = in.readLine()) {
					output.append(line).append('\n');
				}
			} catch (IOException ex) {
				// the process has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @param workDir the working directory, or null for the test JVM's
	 * @param jvmArgs extra JVM options, such as system properties
	 * @param args the command line
	 */
	public static FlintProcess start(File workDir, List<String> jvmArgs, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-opens") || arg.startsWith("-javaagent") || arg.startsWith("-XX:+Ignore") || arg.startsWith("-Djdk.reflect")) {
				command.add(arg);
			}
		}
		command.addAll(jvmArgs);
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add(FlintServerApp.class.getName());
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (null != workDir) {
			builder.directory(workDir);
		}
		return new FlintProcess(builder.start());
	}

	public String output() {
		return output.toString();
	}

	public OutputStream stdin() {
		return process.getOutputStream();
	}

	/** Waits until the output holds the text; false at the timeout or when the process ends first. */
	public boolean await(String text, long seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			if (output.indexOf(text) >= 0) {
				return true;
			}
			if (!process.isAlive()) {
				Thread.sleep(200);
				return output.indexOf(text) >= 0;
			}
			Thread.sleep(200);
		}
		return false;
	}

	/** The exit code, or null at the timeout. */
	public Integer exitCode(long seconds) throws InterruptedException {
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			return null;
		}
		Thread.sleep(200);
		return process.exitValue();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
