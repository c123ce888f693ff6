/*
 * Log4j2 plugin that writes each event as a UTF-8 JSON line to the stream returned by
 * SystemStreamsProxy.getActualSystemOut. The writer is created once with the appender and is never
 * closed by it, because doClose does nothing. A failed write is only reported to the Log4j2 status
 * logger, and that event is lost.
 */
package com.ibm.ba.flint.server.logging;

import com.ibm.ba.flint.server.util.SystemStreamsProxy;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.codec.Charsets;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = Log4j2JsonStdOutAppender.NAME, category = "Core", elementType = "appender")
public class Log4j2JsonStdOutAppender extends AbstractLog4j2JsonAppender {

  public static final String NAME = "JsonStdOutAppender";

  private final BufferedWriter writer = new BufferedWriter(
      new OutputStreamWriter(SystemStreamsProxy.getActualSystemOut(), Charsets.UTF_8));

  public Log4j2JsonStdOutAppender() {
    super(NAME);
  }

  @PluginFactory
  public static Log4j2JsonStdOutAppender createAppender() {
    return new Log4j2JsonStdOutAppender();
  }

  @Override
  protected void doClose() {}

  @Override
  protected Writer getWriter() {
    return writer;
  }

  @Override
  protected void handleAppendError(Exception error) {
    StatusLogger.getLogger().warn("Detected problem with output stream", error);
  }
}
