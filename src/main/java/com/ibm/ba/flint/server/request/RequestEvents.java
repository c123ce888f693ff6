/*
 * Groups the lifecycle events RequestManager posts on the message bus: Started when a request
 * starts, then one of Completed, Failed, TimedOut or Canceled.
 */
package com.ibm.ba.flint.server.request;

public class RequestEvents {
  /**
   * Only holds the event types.
   */
  private RequestEvents() {
  }

  public abstract static class Base extends RequestAwareEvent {
    /**
     * Package-private, so only classes in this package can subclass Base.
     */
    Base(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }

  public static class Started extends Base {
    public Started(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }

  public static class Completed extends Base {
    public Completed(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }

  public static class Failed extends Base {
    public Failed(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }

  public static class TimedOut extends Base {
    public TimedOut(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }

  public static class Canceled extends Base {
    public Canceled(Object sender, RequestStatus requestStatus) {
      super(sender, requestStatus);
    }
  }
}
