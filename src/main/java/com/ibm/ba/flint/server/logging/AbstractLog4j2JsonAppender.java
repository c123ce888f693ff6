/*
 * Serializes each Log4j2 event into one JSON object per line and writes it to a writer supplied by
 * a subclass. append builds the object outside the lock, then serializes, writes a newline and
 * flushes while holding the appender's monitor, so lines from concurrent threads never interleave.
 * Subclasses supply getWriter, handleAppendError and doClose; stop calls doClose once after the
 * base lifecycle stops. The object holds timestamp, logger, level, message, thread and ndc, plus
 * mdc, throwable and locationInfo only when they exist.
 */
package com.ibm.ba.flint.server.logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Writer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.slf4j.MDC;

abstract class AbstractLog4j2JsonAppender extends AbstractAppender {


  /**
   * serializeNulls makes Gson write "ndc": null instead of dropping the key, so that key is
   * present on every line.
   */
  private final Gson gson = new GsonBuilder().serializeNulls().create();

  /**
   * Off by default because it adds a locationInfo object built from the event's source data.
   */
  private boolean locationInfo = false;

  public AbstractLog4j2JsonAppender(String name) {
    super(name, null, null, false, Property.EMPTY_ARRAY);
  }

  private static JsonObject buildMdcObject() {

    // Reads the MDC of the thread that calls append, not context data stored on the event; returns
    // null when that MDC is absent or empty, so buildEventObj omits the "mdc" key.
    Map<?, ?> mdcContext = MDC.getCopyOfContextMap();
    if (null != mdcContext && !mdcContext.isEmpty()) {
      JsonObject mdcObj = new JsonObject();
      for (Map.Entry<?, ?> entry : mdcContext.entrySet()) {
        mdcObj.addProperty(entry.getKey().toString(), entry.getValue().toString());
      }
      return mdcObj;
    }

    return null;
  }

  private static JsonArray buildThrowableArray(LogEvent event) {
    Throwable throwable = event.getThrown();

    if (null == throwable) {
      return null;
    }
    JsonArray throwableStrArr = new JsonArray();
    // Splits the full stack trace, including causes, on the platform line separator, so each trace
    // line becomes one string element in the JSON array.
    String[] stackTrace = ExceptionUtils.getFullStackTrace(throwable).split(System.lineSeparator());
    for (String s : stackTrace) {
      throwableStrArr.add(new JsonPrimitive(s));
    }
    return throwableStrArr;
  }

  private static JsonObject buildLocationInfoObj(LogEvent event) {
    if (null == event.getSource()) {
      return null;
    }
    JsonObject locInfoObj = new JsonObject();
    locInfoObj.addProperty("className", event.getSource().getClassName());
    locInfoObj.addProperty("methodName", event.getSource().getMethodName());
    locInfoObj.addProperty("fileName", event.getSource().getFileName());
    // The line number is written as a JSON string, not a number, so readers of the output must
    // parse it.
    locInfoObj.addProperty("lineNumber", Integer.toString(event.getSource().getLineNumber()));

    return locInfoObj;
  }


  @Override
  public void stop() {
    // Guards against a second stop so that doClose runs only once.
    if (isStopped()) {
      return;
    }
    super.stop();

    doClose();
  }

  protected abstract void doClose();

  @Override
  public void append(LogEvent event) {

    if (event == null) {
      // get rid of null events
      return;
    }

    JsonObject json = buildEventObj(event);

    try {
      // Serializing, writing the newline and flushing under one lock keeps each event on its own
      // whole line; the flush pushes each event out as soon as it is written.
      synchronized (this) {
        Writer writer = getWriter();
        // A null writer means the subclass cannot write now, such as a socket that is not
        // connected, so the event is dropped without an error.
        if (null == writer) {
          return;
        }
        gson.toJson(json, writer);
        writer.write("\n");
        writer.flush();
      }
    } catch (Exception e) {
      // Any failure, including one from serialization, goes to the subclass, which may mark its
      // connection broken.
      handleAppendError(e);
    }
  }

  protected abstract Writer getWriter();

  protected abstract void handleAppendError(Exception error);

  public boolean getLocationInfo() {
    return locationInfo;
  }

  public void setLocationInfo(boolean locationInfo) {
    this.locationInfo = locationInfo;
  }

  protected JsonObject buildEventObj(LogEvent event) {

    JsonObject eventObj = new JsonObject();

    JsonObject mdcObj = buildMdcObject();
    JsonArray throwableStrArr = buildThrowableArray(event);
    // Location data is looked up only when the flag is set; the helper still yields null if the
    // event has no source.
    JsonObject locInfoObj = locationInfo ? buildLocationInfoObj(event) : null;

    // Example: an event time of 0 ms is written as "1970-01-01T00:00:00Z".
    final String timestampStr =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(event.getTimeMillis()));

    eventObj.addProperty("timestamp", timestampStr);
    eventObj.addProperty("loggerName", event.getLoggerName());
    eventObj.addProperty("level", event.getLevel().toString());
    eventObj.addProperty("message", event.getMessage().getFormattedMessage());
    eventObj.addProperty("threadName", event.getThreadName());

    List<String> ndcList = event.getContextStack().asList();

    // An empty context stack gives a null ndc; otherwise the entries are joined with commas, for
    // example ["a","b"] gives "a,b".
    if (ndcList.isEmpty()) {
      eventObj.addProperty("ndc", (String) null);
    } else {
      eventObj.addProperty("ndc", String.join(",", ndcList));
    }

    if (null != mdcObj) {
      eventObj.add("mdc", mdcObj);
    }

    if (null != throwableStrArr) {
      eventObj.add("throwable", throwableStrArr);
    }

    if (null != locInfoObj) {
      eventObj.add("locationInfo", locInfoObj);
    }

    return eventObj;
  }


}
