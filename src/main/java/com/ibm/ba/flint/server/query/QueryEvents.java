/*
 * Groups the messages posted around running a query: three execution events tied to a request
 * status for start, failure and completion, and two result messages about a cached result. The
 * start event holds suppliers, so listeners fetch execution ids and Spark query executions when
 * they ask, not when the event is built. The failure and completion events take those arrays
 * directly, and they may be null. Only the query, cause or result is checked for null.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.bus.Message;
import com.ibm.ba.flint.server.request.RequestAwareEvent;
import com.ibm.ba.flint.server.request.RequestStatus;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.spark.sql.execution.QueryExecution;

public class QueryEvents {
  /**
   * Private so no instance of this holder class is created; only the nested types are used.
   */
  private QueryEvents() {
  }
  
  /**
   * The package-private constructor keeps subclasses in this package; every execution event passes
   * its sender and request status through here.
   */
  public static abstract class ExecutionBase extends RequestAwareEvent {
    ExecutionBase(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }
  
  public static class ExecutionStarted extends ExecutionBase {
    private final Query query;
    private final Supplier<String[]> executionIdSupplier;
    private final Supplier<QueryExecution[]> qeSupplier;
    
    public ExecutionStarted(
        Object sender, 
        RequestStatus requestStatus, 
        Query query, 
        Supplier<String[]> executionIdSupplier,
        Supplier<QueryExecution[]> qeSupplier) {
      super(sender, requestStatus);
      Objects.requireNonNull(query);
      Objects.requireNonNull(executionIdSupplier);
      Objects.requireNonNull(qeSupplier);
      this.query = query;
      this.executionIdSupplier = executionIdSupplier;
      this.qeSupplier = qeSupplier;
    }
    
    public Query getQuery() {
      return query;
    }
    
    public Supplier<String[]> getExecutionIdSupplier() {
      return executionIdSupplier;
    }
    
    public Supplier<QueryExecution[]> getQueryExecutionSupplier() {
      return qeSupplier;
    }
  }
  
  public static class ExecutionFailed extends ExecutionBase {
    private final Query query;
    private final Throwable cause;
    /**
     * Not null-checked, unlike the query and cause, so getExecutionId may return null.
     */
    private final String[] executionId;
    private final QueryExecution[] qe;
    
    public ExecutionFailed(
        Object sender, 
        RequestStatus requestStatus, 
        Query query, 
        String[] executionId,
        QueryExecution[] qe, 
        Throwable cause) {
      super (sender, requestStatus);
      Objects.requireNonNull(query);
      Objects.requireNonNull(cause);
      this.query = query;
      this.cause = cause;
      // The arrays are stored as given, without copying, so later changes by the caller show
      // through the getters.
      this.executionId = executionId;
      this.qe = qe;
    }
    
    public Query getQuery() {
      return query;
    }
    
    public Throwable getCause() {
      return cause;
    }
    
    public String[] getExecutionId() {
      return executionId;
    }
    
    public QueryExecution[] getQueryExecution() {
      return qe;
    }
  }
  
  public static class ExecutionCompleted extends ExecutionBase {
    private final Result result;
    private final String[] executionId;
    private final QueryExecution[] qe;
    
    public ExecutionCompleted(
        Object sender, 
        RequestStatus requestStatus, 
        Result result, 
        String[] executionId,
        QueryExecution[] qe) {
      super (sender, requestStatus);
      // Only the result is required; the execution ids and query executions may be null.
      Objects.requireNonNull(result);
      this.result = result;
      this.executionId = executionId;
      this.qe = qe;
    }
    
    public Result getResult() {
      return result;
    }
    
    public String[] getExecutionId() {
      return executionId;
    }
    
    public QueryExecution[] getQueryExecution() {
      return qe;
    }
  }
  
  /**
   * Unlike the execution events, these carry only a sender and no request status.
   */
  public static abstract class ResultBase extends Message {
    ResultBase(Object sender) {
      super(sender);
    }
  }
  
  public static class ResultCached extends ResultBase {
    private final CachedResult result;
    
    public ResultCached(Object sender, CachedResult result) {
      super(sender);
      Objects.requireNonNull(result);
      this.result = result;
    }
    
    public CachedResult getResult() {
      return result;
    }
  }
  
  /**
   * Holds the same payload as ResultCached; the class alone tells listeners which of the two
   * messages they received.
   */
  public static class ResultUncached extends ResultBase {
    private final CachedResult result;
    
    public ResultUncached(Object sender, CachedResult result) {
      super(sender);
      Objects.requireNonNull(result);
      this.result = result;
    }

    public CachedResult getResult() {
      return result;
    }
  }
}
