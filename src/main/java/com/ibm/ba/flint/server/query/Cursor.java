/*
 * Contract for a server-side cursor over a query result: identity, description, schema and
 * options, creation and last-touch times, a running count of fetched rows, and exhausted and
 * closed flags.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.List;

import org.apache.thrift.TException;

public interface Cursor {

  String getCursorId();

  String getQueryDesc();

  Schema getSchema();

  CursorOptions getCursorOptions();

  Instant getCreatedTime();

  Instant getTouchedTime();

  long getNumRowsFetched();

  boolean isExhausted();

  boolean isClosed();

  /**
   * Rewind and every fetch variant take the request context and may fail with a Thrift TException.
   */
  void rewind(RequestContext context) throws TException;

  int fetch(RowConsumer consumer, int count, RequestContext context) throws TException;

  List<Row> fetchRowsList(int rows, RequestContext context) throws TException;
  
  List<ByteBuffer> fetchRowsAvro(int rows, RequestContext context) throws TException;

}
