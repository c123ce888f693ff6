package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Writes rows to a stream in the Thrift compact protocol: each {@link Row} is preceded by the
 * boolean {@code true}, and {@link #close()} writes {@code false} after the last one, then closes
 * the stream. A stream without rows holds just {@code false}. {@link ThriftStreamRowReader} reads
 * it back.
 */
public class ThriftStreamRowWriter implements RowWriter {
  private final Schema flintSchema;
  private final OutputStream out;
  private final TProtocol protocol;
  private final Row row;
  private final ThriftRowAccessor writableRow;
  private final RowUtils.RowTransfer rowCloner;

  private boolean closed = false;

  public ThriftStreamRowWriter(Schema schema, OutputStream out) throws IOException {
    this.flintSchema = schema;
    // The protocol writes a few bytes at a time, so they are gathered before reaching the stream.
    this.out = new BufferedOutputStream(out);
    try {
      this.protocol = new TCompactProtocol(new TIOStreamTransport(this.out));
    } catch (TException ex) {
      throw new IOException(ex);
    }
    this.row = ThriftRowAccessor.newRow(schema.getFieldsSize());
    this.writableRow = new ThriftRowAccessor(row);
    this.rowCloner = RowUtils.createRowCloner(schema);
  }

  @Override
  public void writeRow(ReadableRow source) throws IOException {
    if (source.size() != flintSchema.getFieldsSize()) {
      throw new IllegalArgumentException("source.size() != flintSchema.getFieldsSize()");
    }
    expectNotClosed();
    rowCloner.apply(source, writableRow);
    try {
      protocol.writeBool(true);
      row.write(protocol);
    } catch (TException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void flush() throws IOException {
    expectNotClosed();
    out.flush();
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      try {
        protocol.writeBool(false);
      } catch (TException ex) {
        throw new IOException(ex);
      } finally {
        out.close();
      }
    }
  }

  private void expectNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Writer closed");
    }
  }
}
