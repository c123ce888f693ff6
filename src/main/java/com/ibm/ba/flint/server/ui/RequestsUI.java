/*
 * Tracks request lifecycles from bus events for a Spark UI tab when the requests UI setting is on.
 * Started adds the RequestStatus to an active list. Completed, Failed, TimedOut and Canceled each
 * remove it from that list and push it onto their own bounded, newest-first deque, with one shared
 * retention limit. The statuses are stored as they are and converted to RequestDetails only when
 * the tab asks. collectRequestsUIData does that conversion for all five collections inside one
 * synchronized block, matching the synchronized handlers.
 */
package com.ibm.ba.flint.server.ui;

import com.codahale.metrics.Snapshot;
import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.request.RequestEvents;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.spark.ScalaUtils;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.spark.flint.ui.RequestDetails;
import org.apache.spark.flint.ui.RequestMetricsData;
import org.apache.spark.flint.ui.RequestsTab;
import org.apache.spark.flint.ui.RequestsUIData;

import scala.Option;
import scala.collection.Seq;
import scala.collection.immutable.Map;

public class RequestsUI extends BaseUI {

  private int numRetainedRequests;
  /**
   * Removal from this list is by equals and takes linear time. A status not present is ignored.
   */
  private List<RequestStatus> activeRequests;
  private Deque<RequestStatus> completedRequests;
  private Deque<RequestStatus> failedRequests;
  private Deque<RequestStatus> timedOutRequests;
  private Deque<RequestStatus> canceledRequests;

  /**
   * Builds metrics in which every count and rate is zero, paired with an empty duration snapshot.
   */
  private static RequestMetricsData toRequestMetricsData() {
    long active = 0L;
    long completed = 0L;
    long failed = 0L;
    long timedOut = 0L;
    long canceled = 0L;

    // Every statistic reports zero, getValues returns an empty array, and dump writes nothing.
    Snapshot durationSnapshot = new Snapshot() {
      @Override
      public double getValue(double v) {
        return 0;
      }

      @Override
      public long[] getValues() {
        return new long[0];
      }

      @Override
      public int size() {
        return 0;
      }

      @Override
      public long getMax() {
        return 0;
      }

      @Override
      public double getMean() {
        return 0;
      }

      @Override
      public long getMin() {
        return 0;
      }

      @Override
      public double getStdDev() {
        return 0;
      }

      @Override
      public void dump(OutputStream outputStream) {
        // NOOP
      }
    };

    return new RequestMetricsData(
      active, completed, failed, timedOut, canceled,
      0d, 0d, 0d, 0d, durationSnapshot);
  }

  private static RequestDetails toRequestDetails(RequestStatus request) {
    // Only failed requests get an error text, the full stack trace of their error. Otherwise null
    // becomes an empty option.
    Option<String> error = Option.apply(request.hasFailed() ? ExceptionUtils.getStackTrace(request.getError()) : null);
    // The fourth field is passed as an empty string. A null stop time, as for a request still
    // running, becomes an empty option.
    return new RequestDetails(
      request.getRequestId(), request.getRequestType(), request.getDescription(), "",
      request.getStartTime(), Option.apply(request.getStopTime()), error);
  }

  @Override
  protected synchronized void doInitialize() {
    if (!flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_REQUESTS, FlintConf.DEFAULT_SPARK_UI_SHOW_REQUESTS)) {
      return;
    }

    // The limit applies to each terminal deque separately. A limit of 100 keeps up to 100
    // completed, 100 failed, 100 timed out and 100 canceled requests.
    this.numRetainedRequests = flintEnv().getFlintConf().getIntWithDefault(FlintConf.PROP_SPARK_UI_RETAINED_REQUESTS, FlintConf.DEFAULT_SPARK_UI_RETAINED_REQUESTS);
    this.activeRequests = new LinkedList<>();
    this.completedRequests = new ArrayDeque<>(numRetainedRequests);
    this.failedRequests = new ArrayDeque<>(numRetainedRequests);
    this.timedOutRequests = new ArrayDeque<>(numRetainedRequests);
    this.canceledRequests = new ArrayDeque<>(numRetainedRequests);

    attachWebUITab(new RequestsTab(sparkUI(), ScalaUtils.toScalaFunction(this::collectRequestsUIData)));
    addMessageBusListener(MessageFilters.filterByType(this::onRequestStarted, RequestEvents.Started.class));
    addMessageBusListener(MessageFilters.filterByType(this::onRequestCompleted, RequestEvents.Completed.class));
    addMessageBusListener(MessageFilters.filterByType(this::onRequestFailed, RequestEvents.Failed.class));
    addMessageBusListener(MessageFilters.filterByType(this::onRequestTimedOut, RequestEvents.TimedOut.class));
    addMessageBusListener(MessageFilters.filterByType(this::onRequestCanceled, RequestEvents.Canceled.class));
  }

  @Override
  public synchronized void doTerminate() {
    // The collections are null when the setting was off, because initialization returned before
    // assigning them.
    if (null != activeRequests) {
      activeRequests.clear();
    }
    if (null != completedRequests) {
      completedRequests.clear();
    }
    if (null != failedRequests) {
      failedRequests.clear();
    }
    if (null != timedOutRequests) {
      timedOutRequests.clear();
    }
    if (null != canceledRequests) {
      canceledRequests.clear();
    }
  }

  private synchronized void onRequestStarted(RequestEvents.Started event) {
    activeRequests.add(event.getRequestStatus());
  }

  private synchronized void onRequestCompleted(RequestEvents.Completed event) {
    // Removes the first equal status, if any, so a terminal event without a matching start is
    // still recorded.
    activeRequests.remove(event.getRequestStatus());
    // Evicts the oldest entry at the tail before adding the newest at the head. With a limit of 2
    // holding B,A, a new C gives C,B.
    if (completedRequests.size() >= numRetainedRequests) {
      completedRequests.removeLast();
    }
    completedRequests.addFirst(event.getRequestStatus());
  }

  private synchronized void onRequestFailed(RequestEvents.Failed event) {
    // Same move-and-evict pattern as for completed requests, applied to the failed deque.
    activeRequests.remove(event.getRequestStatus());
    if (failedRequests.size() >= numRetainedRequests) {
      failedRequests.removeLast();
    }
    failedRequests.addFirst(event.getRequestStatus());
  }

  private synchronized void onRequestTimedOut(RequestEvents.TimedOut event) {
    // Same move-and-evict pattern, applied to the timed-out deque.
    activeRequests.remove(event.getRequestStatus());
    if (timedOutRequests.size() >= numRetainedRequests) {
      timedOutRequests.removeLast();
    }
    timedOutRequests.addFirst(event.getRequestStatus());
  }

  private synchronized void onRequestCanceled(RequestEvents.Canceled event) {
    // Same move-and-evict pattern, applied to the canceled deque.
    activeRequests.remove(event.getRequestStatus());
    if (canceledRequests.size() >= numRetainedRequests) {
      canceledRequests.removeLast();
    }
    canceledRequests.addFirst(event.getRequestStatus());
  }

  private RequestsUIData collectRequestsUIData() {
    RequestManager requestMan = flintEnv().getRequestManager();
    // With no request manager the tab receives null instead of data.
    if (null == requestMan) {
      return null;
    }
    // No per-type metrics are supplied. The tab gets an empty map.
    Map<String, RequestMetricsData> metricsData = ScalaUtils.toScalaImmutableMap(Collections.emptyMap());

    Seq<RequestDetails> active;
    Seq<RequestDetails> completed;
    Seq<RequestDetails> failed;
    Seq<RequestDetails> timedOut;
    Seq<RequestDetails> canceled;

    // One lock covers all five conversions. A request moving between collections therefore shows
    // up in exactly one of them, never in both or neither.
    synchronized (this) {
      active = ScalaUtils.toScalaBuffer(activeRequests.stream()
        .map(RequestsUI::toRequestDetails)
        .collect(Collectors.toList()));

      // Status fields such as the stop time and error are read now, at render time, not when the
      // event arrived.
      completed = ScalaUtils.toScalaBuffer(completedRequests.stream()
        .map(RequestsUI::toRequestDetails)
        .collect(Collectors.toList()));

      failed = ScalaUtils.toScalaBuffer(failedRequests.stream()
        .map(RequestsUI::toRequestDetails)
        .collect(Collectors.toList()));

      timedOut = ScalaUtils.toScalaBuffer(timedOutRequests.stream()
        .map(RequestsUI::toRequestDetails)
        .collect(Collectors.toList()));

      canceled = ScalaUtils.toScalaBuffer(canceledRequests.stream()
        .map(RequestsUI::toRequestDetails)
        .collect(Collectors.toList()));
    }

    return new RequestsUIData(metricsData, active, completed, failed, timedOut, canceled);
  }
}
