/*
 * Copies the calling thread's MDC into the SparkContext's local properties, prefixing each key
 * with "mdc.", for as long as the request handler runs. Spark passes local properties on to the
 * tasks of jobs submitted from that thread, where ApplyTaskMdcDecorator removes the prefix and
 * puts them back into the task thread's MDC. Only the MDC present when this runs is copied, so
 * entries added later inside the handler are not copied.
 */
package com.ibm.ba.flint.server.logging;

import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.request.RequestDecorator;
import com.ibm.ba.flint.server.request.RequestHandler;
import com.ibm.ba.flint.util.MapEntries;

import java.util.Map;
import java.util.Properties;

import org.apache.spark.SparkContext;
import org.slf4j.MDC;

public class EncodeMdcToLocalPropsDecorator implements RequestDecorator {

  private static <T> T doDecorate(RequestHandler<T> handler, RequestContext requestContext)
      throws Exception {

    SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();

    // The original properties object is kept so the finally block can put it back unchanged.
    final Properties localPropsBackup = sparkContext.getLocalProperties();

    Properties newLocalProps = new Properties();
    Map<String, String> mdcState =
        MDC.getCopyOfContextMap();

    // Existing local properties are copied first so that the job properties already set on this
    // thread stay in effect.
    newLocalProps.putAll(localPropsBackup);

    if (null != mdcState) {
      mdcState.entrySet().stream()
          .map(MapEntries.keyMapper(k -> "mdc." + k))
          .forEach(e -> newLocalProps.setProperty(e.getKey(), e.getValue()));
    }

    sparkContext.setLocalProperties(newLocalProps);

    try {
      return handler.handle(requestContext);
    } finally {
      // Restoring in finally removes the request's MDC copies even when the handler throws.
      sparkContext.setLocalProperties(localPropsBackup);
    }

  }

  @Override
  public <T> RequestHandler<T> decorate(RequestHandler<T> handler, RequestContext context) {
    return requestContext -> doDecorate(handler, requestContext);
  }
}
