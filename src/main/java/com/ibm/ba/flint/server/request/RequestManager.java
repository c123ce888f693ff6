/*
 * Tracks running requests in a concurrent map keyed by request id and drives each through start
 * and one final state. The handler's thread calls createRequest, startRequest and, once the
 * handler returns or throws, finishRequest; cancels and time outs arrive from other threads. Each
 * transition acts only when the matching RequestStatus call (start, complete, fail, timeout,
 * cancel) returns true, then logs, updates the map and posts a RequestEvents message. Cancels and
 * time outs also cancel the request's Spark job group and interrupt the client's thread, and
 * finishRequest turns the final state into the result or exception the client receives.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintEnv;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;
import com.ibm.ba.flint.thrift.core.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.SparkSession;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows request tracking based on unique identifiers. Enables requests to be
 * canceled by request ID, or by client ID (of client that originated the
 * request).
 */
public class RequestManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(RequestManager.class);
  /**
   * Job group ids are this prefix plus the request id, so request "abc" runs its Spark jobs in
   * group "flint-job.abc".
   */
  private static final String JOB_GROUP_PREFIX = "flint-job.";

  private final ConcurrentMap<String, RequestStatus> activeRequests = new ConcurrentHashMap<>();

  private final FlintEnv env;
  /**
   * Volatile so a change made on one thread is seen by dispatchers on all others.
   */
  private volatile boolean quiesced = false;

  public RequestManager(FlintEnv env) {
    this.env = env;
  }

  public static String toGroupId(String requestId) {
    return JOB_GROUP_PREFIX + requestId;
  }

  public boolean isQuiesced() {
    return quiesced;
  }

  public void setQuiesced(boolean isQuiesced) {
    quiesced = isQuiesced;
  }

  public boolean hasActiveRequests() {
    return !activeRequests.isEmpty();
  }

  public List<RequestStatus> getActiveRequests() {
    return new ArrayList<>(activeRequests.values());
  }

  /**
   * Only builds the status; nothing is registered until startRequest. An empty id becomes a random
   * UUID and an empty description becomes "Job " plus that id.
   */
  public RequestStatus createRequest(Client client, String requestType, String requestId, String description) {
    if (StringUtils.isEmpty(requestId)) {
      requestId = UUID.randomUUID().toString();
    }

    if (StringUtils.isEmpty(description)) {
      description = "Job " + requestId;
    }

    return new RequestStatus(client, requestType, requestId, description);
  }

  /**
   * Must run on the thread that will execute the handler, because the active session and job group
   * are set for the calling thread only.
   */
  public void startRequest(RequestStatus request, int timeoutSeconds) {
    SparkSession sparkSession = env.getSparkSession();
    SparkContext sparkContext = sparkSession.sparkContext();

    if (request.start()) {
      final Client client = request.getClient();
      LOGGER.trace("Client [id:{}, address:{}] is starting request [id:{}, type:{}, desc:{}]", client.getClientId(),
          client.getRemoteAddressString(), request.getRequestId(), request.getRequestType(), request.getDescription());

      // putIfAbsent leaves an existing entry with the same id in place.
      activeRequests.putIfAbsent(request.getRequestId(), request);

      env.getMessageBus().post(new RequestEvents.Started(this, request));

      // Be sure that the correct session is active for this request's thread,
      // as well as set the description and job group associated with the Spark
      // job.
      SparkSession.setActiveSession(sparkSession);
      // The final true asks Spark to interrupt task threads when this group is canceled.
      sparkContext.setJobGroup(toGroupId(request.getRequestId()), request.getDescription(), true);

      // Time out lifecycle manages interaction with client, so this needn't be
      // rolled into completion flow.
      if (timeoutSeconds > 0) {
        // We also need to handle time outs, so we should track the timeout task
        // so that it can be canceled if the job proceeds to completion in ideal
        // time.
        request.setTimeoutFuture(
            env.getScheduler().schedule(() -> timeoutRequest(request), timeoutSeconds, TimeUnit.SECONDS));
      }
    } else {
      // Raised when start returns false, before anything is registered or scheduled.
      throw new IllegalStateException("Request could not be started");
    }
  }

  private boolean completeRequest(RequestStatus request) {
    if (request.complete()) {
      final Client client = request.getClient();
      LOGGER.trace("Client [id:{}, address:{}] has completed request [id:{}, type:{}, desc:{}, elapsedMs:{}]",
          client.getClientId(), client.getRemoteAddressString(), request.getRequestId(), request.getRequestType(),
          request.getDescription(), request.elapsedTime().toMillis());

      // The two-argument remove only drops the entry while it still maps to this status, leaving a
      // different status under the same id intact.
      activeRequests.remove(request.getRequestId(), request);

      env.getMessageBus().post(new RequestEvents.Completed(this, request));

      return true;
    }

    return false;
  }

  private boolean failRequest(RequestStatus request, Throwable reason) {
    if (request.fail(reason)) {
      final Client client = request.getClient();
      LOGGER.error("Client [id:{}, address:{}] has failed request [id:{}, type:{}, desc:{}, elapsedMs:{}]",
          client.getClientId(), client.getRemoteAddressString(), request.getRequestId(), request.getRequestType(),
          request.getDescription(), request.elapsedTime().toMillis(), reason);

      activeRequests.remove(request.getRequestId(), request);

      env.getMessageBus().post(new RequestEvents.Failed(this, request));

      return true;
    }

    return false;
  }

  /**
   * Runs on the scheduler thread when the timeout elapses; the handler later sees hasTimedOut in
   * finishRequest and throws TimeoutException.
   */
  private boolean timeoutRequest(RequestStatus request) {
    SparkContext sparkContext = env.getSparkSession().sparkContext();

    if (request.timeout()) {
      final Client client = request.getClient();
      LOGGER.error(
          "Client [id:{}, address:{}] has exceeded timeout for request [id:{}, type:{}, desc:{}, elapsedMs:{}]",
          client.getClientId(), client.getRemoteAddressString(), request.getRequestId(), request.getRequestType(),
          request.getDescription(), request.elapsedTime().toMillis());

      activeRequests.remove(request.getRequestId(), request);
      env.getMessageBus().post(new RequestEvents.TimedOut(this, request));
      // Canceling the job group stops this request's Spark jobs before the handler thread is
      // interrupted.
      sparkContext.cancelJobGroup(toGroupId(request.getRequestId()));
      interruptHandler(request);

      return true;
    }

    return false;
  }

  public boolean cancelByRequestId(Client initiator, String requestId) {
    SparkContext sparkContext = env.getSparkSession().sparkContext();
    // Removal comes first, so only one concurrent caller gets the status for a given id.
    RequestStatus request = activeRequests.remove(requestId);

    if (null == request) {
      return false;
    }

    if (request.cancel(CancellationReason.CLIENT_REQUESTED)) {
      Client submitter = request.getClient();
      LOGGER.warn(
          "Client [id:{}, address:{}] has canceled request [id:{}, type:{}, desc:{}, elapsedMs:{}] that was submitted by client [id:{}, address:{}]",
          initiator.getClientId(), initiator.getRemoteAddressString(), requestId, request.getRequestType(),
          request.getDescription(), request.elapsedTime().toMillis(), submitter.getClientId(),
          submitter.getRemoteAddressString());

      env.getMessageBus().post(new RequestEvents.Canceled(this, request));
      sparkContext.cancelJobGroup(toGroupId(requestId));
      interruptHandler(request);

      return true;
    }

    return false;
  }

  /**
   * Only the first active request found for the client is canceled; map iteration order is
   * unspecified, so which one is not fixed.
   */
  public boolean cancelByClientId(Client initiator, long clientId) {
    for (RequestStatus request : activeRequests.values()) {
      if (request.getClient().getClientId() == clientId) {
        return cancelByRequestId(initiator, request.getRequestId());
      }
    }

    return false;
  }

  public void cancelAllRequests() {
    SparkContext sparkContext = env.getSparkSession().sparkContext();

    LOGGER.warn("System is canceling all active requests");

    // Loops over a copied list, so removing entries from the map inside the loop does not affect
    // the iteration.
    for (RequestStatus request : getActiveRequests()) {
      activeRequests.remove(request.getRequestId());

      if (request.cancel(CancellationReason.SERVER_STOPPING)) {
        Client submitter = request.getClient();
        LOGGER.warn(
            "System has canceled request [id:{}, type:{}, elapsedMs:{}] that was submitted by client [id:{}, address:{}]",
            request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis(), submitter.getClientId(),
            submitter.getRemoteAddressString());

        env.getMessageBus().post(new RequestEvents.Canceled(this, request));
        sparkContext.cancelJobGroup(toGroupId(request.getRequestId()));
        interruptHandler(request);

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Don't care. We're just giving the interrupt a chance to work.
        }
      }
    }
  }

  /**
   * Interrupts the client's thread only while the handler has not yet left finishRequest, which
   * sets the mark under the same lock; later, the thread may already run the client's next call.
   */
  private static void interruptHandler(RequestStatus request) {
    synchronized (request) {
      // Locks the same monitor as the finally block of finishRequest, so the check and the
      // interrupt can't straddle that block.
      if (!request.finished) {
        request.getClient().interrupt();
      }
    }
  }

  /**
   * Called on the handler's thread with the handler's error or null. It returns normally only when
   * completeRequest takes effect; otherwise it throws: the converted error when fail takes effect,
   * else CancellationException, then TimeoutException, then a general exception, checked in that
   * order.
   */
  public void finishRequest(RequestStatus request, Throwable error) throws TException {
    SparkContext sparkContext = env.getSparkSession().sparkContext();

    try {
      if (null != error) {
        if (failRequest(request, error)) {
          throw ThriftServerHelper.toTException(error, request);
        }
      } else {
        if (completeRequest(request)) {
          return;
        }
      }

      // Reached only when neither fail nor complete took effect; a cancellation is reported ahead
      // of a time out.
      if (request.hasCanceled()) {
        LOGGER.error(
            "Client [id:{}, address:{}] is acknowledging cancellation of request [id:{}, type:{}, desc:{}, elapsedMs:{}]",
            request.getClient().getClientId(), request.getClient().getRemoteAddressString(), request.getRequestId(),
            request.getRequestType(), request.getDescription(), request.elapsedTime().toMillis());

        throw new CancellationException(request.getRequestId(), request.getCancelReason());
      }

      if (request.hasTimedOut()) {
        LOGGER.error(
            "Client [id:{}, address:{}] is acknowledging time out of request [id:{}, type:{}, desc:{}, elapsedMs:{}]",
            request.getClient().getClientId(), request.getClient().getRemoteAddressString(), request.getRequestId(),
            request.getRequestType(), request.getDescription(), request.elapsedTime().toMillis());

        throw new TimeoutException(request.getRequestId());
      }

      throw ThriftServerHelper.toGeneralException(request.getRequestId(), "An unknown error occured");
    } finally {
      // Cleared in finally so the next call served by this thread does not run its Spark jobs in
      // this request's group.
      sparkContext.clearJobGroup();
      // Clears an interrupt from a cancel or timeout that came after the handler woke, and marks
      // the handler as gone so none comes later; a Thrift worker still flagged after the call
      // drops the client's connection.
      synchronized (request) {
        request.finished = true;
        Thread.interrupted();
      }
    }
  }
}
