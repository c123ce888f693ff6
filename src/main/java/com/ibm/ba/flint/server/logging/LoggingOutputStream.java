/*
 * OutputStream that turns written bytes into log lines at info level. Writes only collect bytes;
 * flush decodes them with the platform default charset, adds them to a pending text buffer, and
 * logs each complete line without its line ending. A trailing fragment without a newline stays
 * pending until a later flush completes it. close only flushes.
 */
package com.ibm.ba.flint.server.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

public class LoggingOutputStream extends OutputStream {

  private final Logger logger;
  /**
   * Holds raw bytes written since the last flush.
   */
  private final ByteArrayOutputStream buffer =
      new ByteArrayOutputStream();

  /**
   * Holds decoded text not yet logged, carrying a partial line from one flush to the next.
   */
  private final StringBuilder lineBuilder = new StringBuilder();

  LoggingOutputStream(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void write(int b) {
    buffer.write(b);
  }

  @Override
  public void write(byte[] buf) throws IOException {
    buffer.write(buf);
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    buffer.write(buf, off, len);
  }

  @Override
  public void flush() {

    if (buffer.size() > 0) {
      String text = buffer.toString();

      lineBuilder.append(text);
      buffer.reset();

      // log each complete line; an unterminated tail stays buffered
      while (lineBuilder.length() > 0) {
        // Example: pending "a\r\nb" logs "a", drops the CRLF, and leaves "b" waiting for a
        // newline.
        int nlPos = lineBuilder.indexOf("\n");

        if (nlPos == -1) {
          return;
        }

        String line;

        // The nlPos > 0 check keeps charAt in range when the text starts with a newline, which
        // then logs an empty line.
        if ((nlPos > 0) && (lineBuilder.charAt(nlPos - 1) == '\r')) {
          line = lineBuilder.substring(0, nlPos - 1);
        } else {
          line = lineBuilder.substring(0, nlPos);
        }

        // nlPos + 1 removes the newline as well, so the next search starts at the following line.
        lineBuilder.delete(0, nlPos + 1);

        logger.info(line);
      }
    }

  }

  @Override
  public void close() {
    flush();
  }


}
