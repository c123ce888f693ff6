/*
 * Log4j2 plugin that passes each event unchanged to a Consumer set by code, either in the
 * constructor or later with setEventConsumer. When no consumer is set, events are dropped;
 * exceptions from the consumer are swallowed so a logging call never fails because of it. The
 * static getMdc gives consumers the calling thread's MDC as a sorted map of strings.
 */
package com.ibm.ba.flint.server.logging;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.slf4j.MDC;

@Plugin(name = Log4j2RelayAppender.NAME, category = "Core", elementType = "appender")
public class Log4j2RelayAppender extends AbstractAppender {

  public static final String NAME = "RelayAppender";

  private boolean locationInfo = false;

  private Consumer<LogEvent> eventConsumer;

  public Log4j2RelayAppender() {
    super(NAME, null, null, false, Property.EMPTY_ARRAY);
  }

  public Log4j2RelayAppender(Consumer<LogEvent> consumer) {
    this();
    this.eventConsumer = consumer;
  }

  /**
   * Returns a TreeMap sorted by key, with keys and values turned into strings by String.valueOf,
   * so a null value becomes "null"; an absent or empty MDC gives an immutable empty map.
   */
  public static Map<String, String> getMdc() {

    Map<?, ?> mdcContext = MDC.getCopyOfContextMap();
    if (null != mdcContext && !mdcContext.isEmpty()) {
      Map<String, String> mdcMap = new TreeMap<>();
      for (Map.Entry<?, ?> entry : mdcContext.entrySet()) {
        mdcMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
      }
      return mdcMap;
    }

    return Collections.emptyMap();
  }

  /**
   * Can be set after construction, since a plugin instance may be created before its consumer
   * exists.
   */
  public void setEventConsumer(Consumer<LogEvent> consumer) {
    this.eventConsumer = consumer;
  }

  @Override
  public void append(LogEvent event) {

    if ((event == null) || (null == eventConsumer)) {
      // get rid of null events
      return;
    }

    try {
      eventConsumer.accept(event);
    } catch (Exception e) {
      // swallow
    }
  }


  public boolean getLocationInfo() {
    return locationInfo;
  }

  public void setLocationInfo(boolean locationInfo) {
    this.locationInfo = locationInfo;
  }
}
