package com.ibm.ba.flint;

/**
 * Unchecked Flint exception. A cause, if given, is kept as the standard cause.
 */
public class FlintRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FlintRuntimeException(String message) {
    super(message);
  }

  public FlintRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
