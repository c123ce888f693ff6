/*
 * Serves diagnostic calls from the Thrift TestingService for tests. They report the process
 * environment, system properties, Flint and Spark configuration, JVM arguments, and the logging
 * MDC as seen on the request thread and inside a Spark task. When the server has a Flint
 * environment, the constructor registers a Spark SQL function named sleep, which
 * launchBusySparkJob uses to keep a job running. Calls that need a request context go through a
 * dispatcher; the plain lookups read server or JVM state directly.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.request.RequestTypes;
import com.ibm.ba.flint.server.util.thrift.TContextualProcessor;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.TimeoutException;
import com.ibm.ba.flint.thrift.testing.TestingService;
import com.ibm.ba.flint.util.MapEntries;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.util.CollectionAccumulator;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import scala.Tuple2;

public class TestingServiceHandler extends AbstractServiceHandler implements TestingService.Iface {

  private static final Logger LOGGER = LoggerFactory.getLogger(TestingServiceHandler.class);
  
  public TestingServiceHandler(FlintServer theServer) {
    super(theServer);
    
    // Without a Flint environment there is no SparkSession to register with, so the sleep function
    // is left unregistered.
    if (null != server.flintEnv()) {
      
      SparkSession sparkSession = server.flintEnv().getSparkSession();
      
      UDFRegistration udf = sparkSession.udf();
      
      // sleep(millis) blocks the thread running the task for that many milliseconds and returns 0.
      // An interrupt ends the wait early, and the result is still 0.
      udf.register("sleep", (Integer millis)->{
        try { Thread.sleep(millis); } catch (InterruptedException e) {}
        return 0;
      }, DataTypes.IntegerType);
    }
    
  }
  
  @Override
  public Map<String, String> getEnv() {
    return System.getenv();
  }

  @Override
  public Map<String, String> getSystemProperties() {
    // Properties keys and values are Objects, so String.valueOf turns both into strings before
    // they are collected into the map.
    return System.getProperties().entrySet().stream()
        .map(MapEntries.keyValueMapper(String::valueOf, String::valueOf))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
  
  @Override
  public Map<String, String> getFlintConf() {
    return server.flintEnv().getFlintConf().toMap();
  }
  
  @Override
  public Map<String, String> getFlintRequestContextualProperties() {
    return TContextualProcessor.getContextMap();
  }
  
  @Override
  public Map<String, String> getFlintRequestMdc() throws TException {
    return newRequestDispatcher(RequestTypes.UNKNOWN).dispatch(requestContext->{
      // MDC.getCopyOfContextMap returns null when no MDC is set, so an empty map is sent instead.
      // Reading it inside the callback shows the MDC present while the request is being
      // dispatched.
      return Optional.ofNullable(MDC.getCopyOfContextMap()).orElse(Collections.emptyMap());
    });
  }

  @Override
  public Map<String, String> getSparkConf() {
    // The TreeMap returns the Spark settings sorted by key.
    Map<String, String> map = new TreeMap<>();
    for (Tuple2<String, String> t : server.flintEnv().getSparkConf().getAll()) {
      map.put(t._1(), t._2());
    }
    return map;
  }

  @Override
  public Map<String, String> getSparkLocalProperties() throws TException {
    return newRequestDispatcher(RequestTypes.UNKNOWN).dispatch(requestContext->{
      SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
      
      return sparkContext.getLocalProperties().entrySet().stream()
          .map(MapEntries.keyValueMapper(String::valueOf, String::valueOf))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    });
  }

  @Override
  public Map<String, String> getSparkTaskMdc() throws TException {
    return newRequestDispatcher(RequestTypes.UNKNOWN).dispatch(requestContext->{
      SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
      
      CollectionAccumulator<Map.Entry<String, String>> mdcAccum = 
        sparkContext.collectionAccumulator();
      
      // Two elements in a single partition make reduce call the function exactly once, inside one
      // task, so the MDC is sampled once from a task thread.
      JavaRDD<String> rdd = JavaSparkContext.fromSparkContext(sparkContext)
              .parallelize(Arrays.asList("", ""), 1);
    
      // execute a reduce here, otherwise the accumulator value will be empty
      rdd.reduce((a,b)->{
        final Map<String, String> mdc = Optional.ofNullable(MDC.getCopyOfContextMap()).orElse(Collections.emptyMap());
        mdc.entrySet().stream().map(e->MapEntries.entry(e.getKey(), e.getValue())).forEach(mdcAccum::add);
        
        return "";
      });
      
      // The accumulator is read on the driver after reduce has completed. Because a single call
      // added entries from a single map, keys do not repeat, so toMap meets no duplicates.
      return mdcAccum.value().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    });
  }

  @Override
  public List<String> getJVMInputArguments() {      
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    return runtimeMxBean.getInputArguments();
  }

  @Override
  public boolean launchBusySparkJob(int timeoutSeconds) throws TException {
    try {
      newRequestDispatcher("LAUNCH_BUSY_SPARK_JOB")
                 .setDescription("Launches a busy Spark job")
          .dispatch((context)->{
            LOGGER.info("Client initiated busy Spark job [timeoutSeconds={}]", timeoutSeconds);
            
            // The argument is in milliseconds: a timeoutSeconds of 5 builds "select sleep(5000)".
            // collect forces the query to run, so the call blocks for about that long.
            context.flintEnv().getSparkSession().sql("select sleep("+(1000L*timeoutSeconds)+")")
              .collect();
            
            return null;
          });
      return true;
    } catch (CancellationException | TimeoutException ex) {
      return false;
    }
  }
  
}
