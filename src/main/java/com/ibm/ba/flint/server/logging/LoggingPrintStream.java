package com.ibm.ba.flint.server.logging;

import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * PrintStream over a LoggingOutputStream with autoflush on, so println calls and newline or
 * byte-array writes trigger a flush, and each completed line is logged at info.
 */
public class LoggingPrintStream extends PrintStream {

  public LoggingPrintStream(Logger logger) {
    super(new LoggingOutputStream(logger), true);
  }
}
