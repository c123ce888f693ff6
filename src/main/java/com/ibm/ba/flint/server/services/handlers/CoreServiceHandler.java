/*
 * Serves the core Thrift service: liveness checks, client and service listings, a Spark memory
 * snapshot, the server time zone, cross-client request cancellation, log-level overrides, quiesce
 * and unquiesce, and shutdown. Unlike the dataset handler, none of these calls go through a
 * RequestDispatcher; each one runs directly on the calling thread and delegates to the FlintServer
 * or its FlintEnv. The administrative calls look up the calling client first and log its id and
 * address before they act, so the log entry is written even if the action then fails. Only
 * getMemory and cancelByClientId convert failures into a TException.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.logging.Log4j2Configurator;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.core.ClientInfo;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.core.LogLevel;
import com.ibm.ba.flint.thrift.core.MemoryInfo;
import com.ibm.ba.flint.thrift.core.MemoryPoolInfo;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.SparkContext;
import org.apache.spark.memory.MemoryManager;
import org.apache.spark.memory.MemoryMode;
import org.apache.spark.memory.MemoryPool;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link CoreService}.
 */
public class CoreServiceHandler extends AbstractServiceHandler implements CoreService.Iface {

  /**
   * Shared by all instances. Administrative actions log at warn, and cancellation and logging
   * changes log at info.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CoreServiceHandler.class);

  /**
   * Create an instance.
   */
  public CoreServiceHandler(FlintServer theServer) {
    super(theServer);
  }

  /**
   * Convert a memory pool to a {@link MemoryPoolInfo}.
   * 
   * @param pool A non-null memory pool.
   * 
   * @return A {@link MemoryPoolInfo}.
   */
  private static MemoryPoolInfo getMemoryPoolInfo(MemoryPool pool) {
    // Each pool's size, used and free values are read in three separate calls with no lock held
    // here, so they are not guaranteed to come from one instant.
    MemoryPoolInfo poolInfo = new MemoryPoolInfo();
    poolInfo.setSize(pool.poolSize());
    poolInfo.setUsed(pool.memoryUsed());
    poolInfo.setFree(pool.memoryFree());
    return poolInfo;
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#ping()
   */
  @Override
  public void ping() {
    // Do nothing
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#getClientId()
   */
  @Override
  public long getClientId() {
    // Needs a client bound to the current thread, so it only works from inside a request-handling
    // thread.
    return currentClient().getClientId();
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#getClients()
   */
  @Override
  public List<ClientInfo> getClients() {
    // Builds a new list with one ClientInfo per connected client, in the order the server's
    // collection iterates.
    return this.server.getClients().stream()
      .map(ThriftServerHelper::toClientInfo)
      .collect(Collectors.toList())
      ;
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#getRegisteredServices()
   */
  @Override
  public List<String> getRegisteredServices() {
    // Passes the server's list through without copying it here.
    return this.server.getRegisteredServiceNames();
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#getMemory()
   */
  @Override
  public MemoryInfo getMemory() throws TException {
    // Catching Throwable turns Errors as well as exceptions into a TException.
    try {
      // The memory manager is reached through SparkSession, then SparkContext, then SparkEnv.
      SparkContext sparkContext = flintEnv().getSparkSession().sparkContext();
      MemoryManager memMan = sparkContext.env().memoryManager();
      MemoryInfo memInfo = new MemoryInfo();
      memInfo.setPageSize(memMan.pageSizeBytes());
      // Calling equals on the constant means a null tungsten mode yields false instead of
      // throwing.
      memInfo.setOffHeapEnabled(MemoryMode.OFF_HEAP.equals(memMan.tungstenMemoryMode()));
      memInfo.setMaxOffHeapMemory(memMan.maxOffHeapMemory());
      memInfo.setMaxOnHeapStorageMemory(memMan.maxOnHeapStorageMemory());
      memInfo.setMaxOffHeapStorageMemory(memMan.maxOffHeapStorageMemory());
      memInfo.setStorageMemoryUsed(memMan.storageMemoryUsed());
      memInfo.setExecutionMemoryUsed(memMan.executionMemoryUsed());
      // All four pools, on-heap and off-heap for both storage and execution, go through the same
      // conversion.
      memInfo.setOnHeapStorageMemoryPool(getMemoryPoolInfo(memMan.onHeapStorageMemoryPool()));
      memInfo.setOffHeapStorageMemoryPool(getMemoryPoolInfo(memMan.offHeapStorageMemoryPool()));
      memInfo.setOnHeapExecutionMemoryPool(getMemoryPoolInfo(memMan.onHeapExecutionMemoryPool()));
      memInfo.setOffHeapExecutionMemoryPool(getMemoryPoolInfo(memMan.offHeapExecutionMemoryPool()));
      return memInfo;
    } catch (Throwable t) {
      throw ThriftServerHelper.toTException(t, null);
    }
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#getTimeZoneId()
   */
  @Override
  public String getTimeZoneId() {
    // This is the server JVM's default zone, not the client's zone.
    return ZoneId.systemDefault().getId();
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#cancelByClientId(long)
   */
  @Override
  public boolean cancelByClientId(long clientId) throws TException {
    // The caller is resolved before the cancel, so the RequestManager receives both the requesting
    // client and the target id and makes the decision.
    Client client = currentClient();
    RequestManager requestManager = this.flintEnv().getRequestManager();
    LOGGER.info("Client [id:{}, address:{}] is attempting to cancel " +
        "requests for another client [id:{}]", 
        client.getClientId(),
        client.getRemoteAddressString(),
        clientId
        );
    
    try {
      // The manager's boolean result is returned unchanged.
      return requestManager.cancelByClientId(client, clientId);
    } catch (Throwable t) {
      throw ThriftServerHelper.toTException(t, null);
    }
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#configureLogLevels(com.ibm.ba.flint.thrift.core.LogLevel,
   *      java.util.Map)
   */
  @Override
  public void configureLogLevels(LogLevel rootLevel, Map<String, LogLevel> loggerLevels) {
    Client client = currentClient();
    LOGGER.info("Client [id:{}, address:{}] is configuring " +
        "logging levels [rootLevel:{}, loggerLevels:{}]", 
        client.getClientId(),
        client.getRemoteAddressString(),
        rootLevel,
        loggerLevels
        );
    
    // A new configurator is built on each call. Only non-null arguments set overrides, so passing
    // a null rootLevel leaves the root override unset.
    Log4j2Configurator configurator = new Log4j2Configurator();
    if (null != rootLevel) {
      configurator.setOverrideRootLevel(ThriftServerHelper.toLog4jLevel(rootLevel));
    }

    if (null != loggerLevels) {
      // The keys come from a map, so they cannot collide. If toLog4jLevel returned null for an
      // entry, Collectors.toMap would throw NullPointerException.
      configurator.setOverrideLoggerLevels(loggerLevels.entrySet().stream()
          .collect(Collectors.toMap(
              Map.Entry::getKey,
              e -> ThriftServerHelper.toLog4jLevel(e.getValue())
              ))
          );
    }

    // Both overrides are applied together in this single call, after they are set.
    configurator.configure();
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#quiesce(long)
   */
  @Override
  public boolean quiesce(long timeoutSeconds) {
    Client client = currentClient();
    LOGGER.warn("Client [id:{}, address:{}] initiated a server quiese" +
        " [timeoutSeconds={}]",
        client.getClientId(),
        client.getRemoteAddressString(),
        timeoutSeconds
        );
    
    // The timeout is passed on without checking, so zero or negative values reach the server as
    // given. The server's result is returned as is.
    return this.server.quiesce(timeoutSeconds);
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#unquiesce()
   */
  @Override
  public void unquiesce() {
    Client client = currentClient();
    LOGGER.warn("Client [id:{}, address:{}] lifted the server quiese" 
        ,
        client.getClientId(),
        client.getRemoteAddressString()
        );
    
    // Unlike quiesce, this gives the caller no result.
    this.server.unquiesce();
  }

  /**
   * @see com.ibm.ba.flint.thrift.core.CoreService.Iface#shutdown()
   */
  @Override
  public void shutdown() {
    Client client = currentClient();
    LOGGER.warn("Client [id:{}, address:{}] initiated a shutdown",
        client.getClientId(),
        client.getRemoteAddressString()
        );
    
    // Stop runs on the same thread that is serving this client's request.
    this.server.stop();
  }
}
