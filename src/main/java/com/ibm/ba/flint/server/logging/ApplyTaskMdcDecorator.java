/*
 * Wraps a Spark task so that task properties whose keys start with "mdc." are put into the
 * executing thread's MDC with the prefix removed while the task runs. The thread's earlier MDC is
 * restored afterwards, or cleared if it had none. Unlike the request decorator, this one does not
 * clear the MDC first, so existing entries stay unless they share a key.
 */
package com.ibm.ba.flint.server.logging;

import com.ibm.ba.flint.spark.TaskDecorator;
import com.ibm.ba.flint.util.MapEntries;
import com.ibm.ba.flint.util.xfun.XFunction0;

import java.util.Map;
import java.util.Properties;

import org.apache.spark.SparkEnv;
import org.slf4j.MDC;

public class ApplyTaskMdcDecorator<R, E extends Throwable> implements TaskDecorator<R, E> {


  private static <R, E extends Throwable> R doDecorate(
      XFunction0<R, E> task, Properties taskProps, SparkEnv env) throws E {

    Map<String, String> mdcBackup = MDC.getCopyOfContextMap();

    // Keys and values are turned into strings with String.valueOf, so a key "mdc.flintRequestId"
    // becomes MDC key "flintRequestId".
    taskProps.entrySet().stream()
        .map(MapEntries.keyValueMapper(String::valueOf, String::valueOf))
        .filter(MapEntries.keyPredicate((k) -> k.startsWith("mdc.")))
        .map(MapEntries.keyMapper((k) -> k.substring(4)))
        .forEach((e) -> MDC.put(e.getKey(), e.getValue()));

    // The MDC entries are added before the try, so the finally block only guards the task call
    // itself.
    try {
      return task.call();
    } finally {
      if (null != mdcBackup) {
        MDC.setContextMap(mdcBackup);
      } else {
        MDC.clear();
      }
    }
  }

  @Override
  public XFunction0<R, E> decorate(XFunction0<R, E> task, Properties taskProps, SparkEnv env) {
    return () -> doDecorate(task, taskProps, env);
  }

}
