/*
 * Captures Log4j2 events into a bounded, newest-first in-memory deque and shows them in a Spark UI
 * tab when the logs UI setting is on. doInitialize attaches the tab, starts a relay appender and
 * adds it to the root logger configuration at INFO. Each relayed event then goes through
 * onLogEvent, and the tab reads a copy through collectLogMessages. These methods and doTerminate
 * synchronize on the instance, so appends and reads of the deque do not overlap.
 */
package com.ibm.ba.flint.server.ui;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.logging.Log4j2RelayAppender;
import com.ibm.ba.flint.spark.ScalaUtils;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.spark.flint.ui.LogMessage;
import org.apache.spark.flint.ui.LogsTab;

import scala.Option;
import scala.collection.Seq;

public class LogsUI extends BaseUI {

  private int numRetainedMessages;
  private Deque<LogMessage> logMessages;
  private Log4j2RelayAppender relay;

  @Override
  protected synchronized void doInitialize() {
    if (!flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_LOGS, FlintConf.DEFAULT_SPARK_UI_SHOW_LOGS)) {
      return;
    }

    this.numRetainedMessages = flintEnv().getFlintConf().getIntWithDefault(FlintConf.PROP_SPARK_UI_RETAINED_LOGS, FlintConf.DEFAULT_SPARK_UI_RETAINED_LOGS);
    // The deque capacity is only an initial size. The retention limit itself is enforced in
    // onLogEvent.
    this.logMessages = new ArrayDeque<>(this.numRetainedMessages);

    attachWebUITab(new LogsTab(sparkUI(), ScalaUtils.toScalaFunction(this::collectLogMessages)));

    // start relay appender to capture logs emitted via Log4j2
    relay = new Log4j2RelayAppender(this::onLogEvent);
    // The relay is started before it is added to a logger, so the first events it receives can be
    // handled.
    relay.start();

    // install & activate appender
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();
    LoggerConfig loggerConfig = config.getLoggerConfig("");
    loggerConfig.addAppender(relay, Level.INFO, null);

    // updateLoggers makes the changed configuration take effect for existing loggers.
    ctx.updateLoggers();
  }

  @Override
  protected synchronized void doTerminate() {
    if (null != relay) {
      // remove appender
      LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      Configuration config = ctx.getConfiguration();
      LoggerConfig loggerConfig = config.getLoggerConfig("");
      // The appender is removed by its NAME and the loggers are updated before it is stopped, so
      // no event is routed to a stopped appender.
      loggerConfig.removeAppender(Log4j2RelayAppender.NAME);
      ctx.updateLoggers();

      // stop appender
      relay.stop();
      relay = null;
    }

    logMessages = null;
  }

  private synchronized void onLogEvent(LogEvent event) {
    // Drops the oldest entry at the tail before adding at the head, so the size does not exceed
    // numRetainedMessages. With a limit of 3 holding C,B,A, a new D gives D,C,B.
    if (logMessages.size() >= numRetainedMessages) {
      logMessages.removeLast();
    }

    // capture MDC
    String mdc = Log4j2RelayAppender.getMdc().entrySet().stream()
      .map(e -> e.getKey() + "=" + e.getValue())
      .collect(Collectors.joining("\n"));

    // The stack trace text stays null when there is none, so Option.apply yields an empty Scala
    // option.
    String throwable = null;
    if (null != event.getThrown()) {
      throwable = ExceptionUtils.getFullStackTrace(event.getThrown());
    }

    logMessages.addFirst(new LogMessage(
      Instant.ofEpochMilli(event.getTimeMillis()),
      event.getLevel().toString(),
      event.getLoggerName(),
      event.getMessage().getFormattedMessage(),
      event.getThreadName(),
      mdc,
      Option.apply(throwable)));
  }

  private synchronized Seq<LogMessage> collectLogMessages() {
    // Copies under the lock, so the tab iterates a snapshot while new events keep arriving.
    return ScalaUtils.toScalaBuffer(new ArrayList<>(logMessages));
  }
}
