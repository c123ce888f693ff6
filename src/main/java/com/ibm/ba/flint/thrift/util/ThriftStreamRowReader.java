/*
 * Reads a compact-protocol stream of boolean flags, where each true flag is followed by one Row
 * and a false flag ends the stream. hasMore reads the next flag only when none is cached in more,
 * and readRow clears that cache after reading a row. As a result, calling hasMore repeatedly reads
 * just one flag, and each readRow moves past exactly one row.
 */
package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Reads rows written by {@link ThriftStreamRowWriter}. Each row read is a reused view of the
 * current Thrift row. Closing closes the stream.
 */
public class ThriftStreamRowReader extends AbstractRowReader {
  private final InputStream in;
  private final TProtocol protocol;
  private final ThriftRowAccessor readableRow = new ThriftRowAccessor(new Row());
  /** Whether a row follows; null until the next flag is read. */
  private Boolean more;
  private boolean closed = false;

  public ThriftStreamRowReader(Schema schema, InputStream in) throws IOException {
    super(schema);
    // The protocol reads a few bytes at a time, so those reads are served from this buffer rather
    // than from the stream itself.
    this.in = new BufferedInputStream(in);
    try {
      this.protocol = new TCompactProtocol(new TIOStreamTransport(this.in));
    } catch (TException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public boolean hasMore() throws IOException {
    expectNotClosed();
    if (null == more) {
      try {
        more = protocol.readBool();
      } catch (TException ex) {
        throw new IOException(ex);
      }
    }
    return more;
  }

  @Override
  public ReadableRow readRow() throws IOException {
    if (!hasMore()) {
      throw new NoSuchElementException();
    }
    // A fresh Row is built on every read, while the accessor that returns it is reused.
    Row row = new Row();
    try {
      row.read(protocol);
    } catch (TException ex) {
      throw new IOException(ex);
    }
    // Cleared so that the next hasMore reads the flag after this row instead of returning the
    // cached true.
    more = null;
    readableRow.setRow(row);
    return readableRow;
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      // Closes the buffer and the stream beneath it; a second close does nothing.
      in.close();
    }
  }

  private void expectNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Reader closed");
    }
  }
}
