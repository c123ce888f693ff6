package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.CancellationReason;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents the status of a request, including its state transitions, timing, failure and cancellation details.
 */
public class RequestStatus {

	/**
	 * PENDING is the only entry state; every other state is reached from RUNNING through a
	 * compare-and-set, so a request leaves RUNNING at most once and the first of complete, fail,
	 * cancel or timeout wins.
	 */
	public enum State {
		/** request is allocated, but not started */
		
		PENDING,
		/** request is running*/
		RUNNING,
		/** request has completed successfully */
		COMPLETED, 
		/** the request has terminated unsuccessfully */
		FAILED,
		/** request was cancelled while it was running */
		CANCELED,
		/** the request has timed out */
		TIMED_OUT
	}
	
	private final Client client;

	private final String requestType;

	private final String requestId;

	/**
	 * Held in an AtomicReference so concurrent callers (handler thread, timeout task, cancel
	 * request) race safely on transitions; the other fields are volatile and written only by the
	 * winner.
	 */
	private final AtomicReference<State> state;

	private String description;

	private volatile ScheduledFuture<?> timeoutFuture;

	private volatile Instant startTime;

	private volatile Instant stopTime;

	private volatile Throwable error;

	private volatile CancellationReason cancelReason;

	/** Set under this status's lock once the handler has left RequestManager.finishRequest. */
	boolean finished;

	/**
	 * creates a new instance
	 * @param theClient the client that issued the request
	 * @param theRequestType the type of request
	 * @param theRequestId the request identifier
	 * @param theDescription an informative description of the request
	 */
	public RequestStatus(Client theClient, String theRequestType, String theRequestId, String theDescription) {
		// Client, request type and request id must be non-null; the description may be null.
		if (null == theClient) {
			throw new IllegalArgumentException("client was null");
		}
		if (null == theRequestType) {
			throw new IllegalArgumentException("requestType was null");
		}
		if (null == theRequestId) {
			throw new IllegalArgumentException("theRequestId was null");
		}

		this.client = theClient;
		this.requestType = theRequestType;
		this.requestId = theRequestId;
		this.description = theDescription;
		this.state = new AtomicReference<>(State.PENDING);
	}

	/**
	 * @return the client
	 */
	public Client getClient() {
		return client;
	}

	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}
	
	/**
	 * @return an informative description of the request
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param desc description by which the request may be identified.
	 */
	void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * gets the state of the request (pending, running, etc).
	 * 
	 * @return request state
	 */
	public State getState() {
		return state.get();
	}

	/**
	 * @return true if the request is running
	 */
	public boolean isRunning() {
		return State.RUNNING == getState();
	}
	
	/**
	 * @return true if the request completed sucessfully
	 */
	public boolean hasCompleted() {
		return State.COMPLETED == getState();
	}
	
	/**
	 * @return true if the request has been cancelled
	 */
	public boolean hasCanceled() {
		return State.CANCELED == getState();
	}
	
	/**
	 * @return true if the request has timed out
	 */
	public boolean hasTimedOut() {
		return State.TIMED_OUT == getState();
	}
	
	/**
	 * @return true if the request terminated abnormally
	 */
	public boolean hasFailed() {
		return State.FAILED == getState();
	}
	
	/**
	 * The time when the request transitioned from PENDING to RUNNING state
	 * @return the start time, or null if the request is still pending
	 */
	public Instant getStartTime() {
		return startTime;
	}

	/**
	 * The time when the request transitioned out of RUNNING state
	 * @return the stop time, null if the request is still running
	 */
	public Instant getStopTime() {
		return stopTime;
	}

	/**
	 * Calculates the elapsed time spent running the request.
	 * @return the duration that the request has spent in the running state, so far.
	 */
	public Duration elapsedTime() {
		// Zero while pending; while running it grows with the wall clock; once stopped it is
		// fixed, e.g. start 10:00:00 and stop 10:00:03 gives 3 seconds.
		if (null == startTime) {
			return Duration.ZERO;
		} else if (null == stopTime) {
			return Duration.between(startTime, Instant.now());
		} else {
			return Duration.between(startTime, stopTime);
		}
	}
	
	/**
	 * Applicable only to failed requests
	 * @return the throwable that caused the request to fail.
	 */
	public Throwable getError() {
		return error;
	}

	public CancellationReason getCancelReason() {
		return cancelReason;
	}

	/**
	 * Throws only when the state is CANCELED; a timed-out or failed request passes this check.
	 */
	public void checkCancellation() throws CancellationException {
		if (hasCanceled()) {
			throw new CancellationException(requestId, cancelReason);
		}
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("client", client)
				.append("requestType", requestType)
				.append("requestId", requestId)
				.append("description", description)
				.append("state", state.get())
				.append("startTime", startTime)
				.append("stopTime", stopTime)
				.append("error", error)
				.append("cancelReason", cancelReason)
				.build();
	}

	/**
	 * Marks the start of a request execution
	 * @return true if request status was updated (false if the request was no longer pending)
	 */
	boolean start() {
		// mark PENDING -> RUNNING transition
		if (state.compareAndSet(State.PENDING, State.RUNNING)) {
			// Set after the transition, so a reader may briefly see RUNNING with a null start
			// time, for which elapsedTime returns zero.
			startTime = Instant.now();
			return true;
		}
		
		return false;
	}

	void setTimeoutFuture(ScheduledFuture<?> theFuture) {
		this.timeoutFuture = theFuture;
	}

	private void cancelTimeoutFuture() {
		ScheduledFuture<?> future = timeoutFuture;
		if (null != future) {
			// Passing false lets a timeout task that has already begun finish; its timeout() call
			// then loses the compare-and-set and changes nothing.
			future.cancel(false);
			timeoutFuture = null;
		}
	}
	
	/**
	 * Marks a request as completed normally.
	 * @return true if request status was updated (false if the request was no longer running)
	 */
	boolean complete() {
		if (state.compareAndSet(State.RUNNING, State.COMPLETED)) {
			stopTime = Instant.now();
			cancelTimeoutFuture();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Signals the failure of a request execution
	 * @param reason the throwable that interrupted execution of the request.
	 * @return true if request status was updated (false if the request was no longer running)
	 */
	boolean fail(Throwable reason) {
		if (state.compareAndSet(State.RUNNING, State.FAILED)) {
			stopTime = Instant.now();
			error = reason;
			cancelTimeoutFuture();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels the request.
	 * @param reason the reason for the cancellation
	 * @return true if request status was updated to 'canceled' (false if the request was no longer running)
	 */
	boolean cancel(CancellationReason reason) {
		if (state.compareAndSet(State.RUNNING, State.CANCELED)) {
			// The reason is stored before stopTime so it is already set by the time a caller
			// observes the stop time.
			cancelReason = reason;
			stopTime = Instant.now();
			cancelTimeoutFuture();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Signals that the request has timed out
	 * @return true if request status was updated to 'timed_out' (false if the request was no longer running)
	 */
	boolean timeout() {
		if (state.compareAndSet(State.RUNNING, State.TIMED_OUT)) {
			stopTime = Instant.now();
			// Runs inside the timeout task itself, so the future is only dropped, not cancelled.
			timeoutFuture = null;
			return true;
		} else {
			return false;
		}
	}

}
