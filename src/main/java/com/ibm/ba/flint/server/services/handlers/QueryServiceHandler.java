/*
 * Exposes SQL execution, dataset conversion, cursor management and the server's result cache as a
 * Thrift query service. Each SQL, conversion and cursor method checks its required arguments
 * first. It then builds a request dispatcher from the base handler, tagged with a request type, a
 * description and sometimes a timeout, and does its work inside the dispatched lambda. There it
 * takes the Spark session and query manager from the request context, logs who is calling,
 * delegates to the query manager and converts the result to Thrift structs through
 * ThriftServerHelper. Cursors are found again only by the ID string the query manager knows them
 * by. The two cache methods skip the dispatcher and use the handler's own environment.
 */
package com.ibm.ba.flint.server.services.handlers;

import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.FlintServer;
import com.ibm.ba.flint.server.collation.CollationUtils;
import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.dataset.DatasetFactory;
import com.ibm.ba.flint.server.query.Cursor;
import com.ibm.ba.flint.server.query.QueryManager;
import com.ibm.ba.flint.server.query.SqlQuery;
import com.ibm.ba.flint.server.request.RequestTypes;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.query.CachedResultInfo;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.NoSuchCursorException;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.types.Row;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.SparkSession;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the generated Thrift service interface, so every public method here is a remote entry
 * point whose declared exceptions reach the client as Thrift errors.
 */
public class QueryServiceHandler extends AbstractServiceHandler implements QueryService.Iface {

  private static final Logger LOGGER = LoggerFactory.getLogger(QueryServiceHandler.class);
  /**
   * Shared by the five SQL methods; its seven placeholders are filled in order: client id, remote
   * address, request id, timeout, sampling options, collator key (null when absent) and the SQL
   * text, which goes last on its own line.
   */
  private static final String EXECUTE_SQL_LOG_MSG =
      "Client [id:{}, address:{}] is executing SQL query [requestId:{}, timeoutSeconds:{}" +
          ", samplingOpts:{}, collatorKey:{}]:\n{}";

  public QueryServiceHandler(FlintServer theServer) {
    super(theServer);
  }


  /**
   * Executes the specified SQL query and materializes the result
   *
   * @param sql          the SQL string to execute
   * @param samplingOpts optional sampling options, may be null
   * @param timeoutSeconds timeout for the request
   * @return the resulting ResultSet
   * @throws TException
   */
  @Override
  public ResultSet executeSqlToResultSet(String sql, int timeoutSeconds,
      SamplingOptions samplingOpts) throws TException {

    // StringUtils.isEmpty treats both null and "" as missing, and the check runs on the calling
    // thread before any dispatcher is built.
    if (StringUtils.isEmpty(sql)) {
      failMissingRequiredArg("sql");
    }

    // The description carries the full SQL text, so long queries make long request descriptions.
    return newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_RESULT_SET)
        .setDescription("Execute SQL: " + sql).setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();
          // The collator key comes from the request's contextual properties and may be absent; the
          // Optional is passed unchanged into SqlQuery, while the log line shows null for an empty
          // one.
          Optional<CollatorKey> collatorKey = CollationUtils.getCollatorKey(context.contextualProps());

          Client client = context.client();
          LOGGER.info(EXECUTE_SQL_LOG_MSG,
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, samplingOpts, collatorKey.orElse(null), sql);

          // samplingOpts goes through as given, so a null value from the client reaches the query
          // manager.
          ResultSet rs = queryManager.executeToResultSet(
              new SqlQuery(sparkSession, sql, collatorKey), samplingOpts, context);

          // The reported time is the context's elapsed time, which covers running the query and
          // building the ResultSet, not only this log step.
          LOGGER.info("Executed SQL query [requestId: {}] and materialized ResultSet in {} ms",
              context.requestId(), context.elapsedTime().toMillis());

          return rs;
        });
  }



  /**
   * Executes the specified SQL query and materializes the result
   * without saving it in cache afterwards.
   *
   * @param sql          the SQL string to execute
   * @param samplingOpts optional sampling options, may be null
   * @param timeoutSeconds timeout for the request
   * @return the resulting ResultSet
   * @throws TException
   */
  @Override
  public ResultSet executeSqlToResultSetCacheOFF(String sql, int timeoutSeconds,
      SamplingOptions samplingOpts) throws TException {

    if (StringUtils.isEmpty(sql)) {
      failMissingRequiredArg("sql");
    }

    // Identical to executeSqlToResultSet except for the request type and the query manager call,
    // which the javadoc says does not save the result in the cache.
    return newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_RESULT_SET_CACHE_OFF)
        .setDescription("Execute SQL: " + sql).setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Optional<CollatorKey> collatorKey = CollationUtils.getCollatorKey(context.contextualProps());

          Client client = context.client();
          LOGGER.info(EXECUTE_SQL_LOG_MSG,
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, samplingOpts, collatorKey.orElse(null), sql);

          ResultSet rs = queryManager.executeToResultSetCacheOFF(
              new SqlQuery(sparkSession, sql, collatorKey), samplingOpts, context);

          LOGGER.info("Executed SQL query [requestId: {}] and materialized ResultSet in {} ms",
              context.requestId(), context.elapsedTime().toMillis());

          return rs;
        });
  }



  /**
   * Runs the query and returns a description of a cursor; the later cursor methods find it again
   * by the ID through the query manager rather than receiving the Cursor object.
   */
  @Override
  public CursorInfo executeSqlToCursor(String sql,
      int timeoutSeconds,
      CursorOptions cursorOpts,
      SamplingOptions samplingOpts) throws TException {

    if (StringUtils.isEmpty(sql)) {
      failMissingRequiredArg("sql");
    }

    return newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_CURSOR)
        .setDescription("Execute SQL: " + sql).setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Optional<CollatorKey> collatorKey = CollationUtils.getCollatorKey(context.contextualProps());

          Client client = context.client();
          LOGGER.info(EXECUTE_SQL_LOG_MSG,
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, samplingOpts, collatorKey.orElse(null), sql);

          // Cursor options and sampling options are both forwarded unchecked, so either may be
          // null here.
          Cursor cursor = queryManager.executeToCursor(
              new SqlQuery(sparkSession, sql, collatorKey),
              cursorOpts, samplingOpts, context);

          LOGGER.info("Executed SQL query [requestId: {}] and returned cursor in {} ms",
              context.requestId(), context.elapsedTime().toMillis());

          // Only the Thrift summary leaves the server; the Cursor itself stays with the query
          // manager.
          return ThriftServerHelper.toCursorInfo(cursor);
        });
  }



  /**
   * Writes the query result to the given sink; sink is required but saveOpts and samplingOpts are
   * forwarded as they arrive, possibly null.
   */
  @Override
  public void executeSqlToSink(String sql,
      int timeoutSeconds,
      AnySink sink,
      SaveOptions saveOpts,
      SamplingOptions samplingOpts) throws TException {

    if (StringUtils.isEmpty(sql)) {
      failMissingRequiredArg("sql");
    }
    // Checked after sql, so a call missing both arguments reports sql first.
    if (null == sink) {
      failMissingRequiredArg("sink");
    }


    newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_SINK)
        .setDescription("Execute SQL: " + sql).setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Optional<CollatorKey> collatorKey = CollationUtils.getCollatorKey(context.contextualProps());

          Client client = context.client();
          LOGGER.info(EXECUTE_SQL_LOG_MSG,
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, samplingOpts, collatorKey.orElse(null), sql);

          queryManager.executeToSink(new SqlQuery(sparkSession, sql, collatorKey), sink,
              saveOpts, samplingOpts, context);

          LOGGER.info("Executed SQL query [requestId: {}] and saved result to sink in {} ms",
              context.requestId(), context.elapsedTime().toMillis());
          // The dispatch lambda must return a value, so null is returned and discarded by this
          // void method.
          return null;
        });
  }



  /**
   * Runs the query and writes the result to a serialized file, returning the info the query
   * manager reports about it.
   */
  @Override
  public SerializedResultInfo executeSqlToSerializedFile(String sql, int timeoutSeconds,
      SamplingOptions samplingOpts) throws TException {

    if (StringUtils.isEmpty(sql)) {
      failMissingRequiredArg("sql");
    }


    return newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_SERIALIZED_FILE)
        .setDescription("Execute SQL: " + sql).setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Optional<CollatorKey> collatorKey = CollationUtils.getCollatorKey(context.contextualProps());

          Client client = context.client();
          LOGGER.info(EXECUTE_SQL_LOG_MSG,
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, samplingOpts, collatorKey.orElse(null), sql);

          SerializedResultInfo resultInfo = queryManager.executeToSerializedFile(
              new SqlQuery(sparkSession, sql, collatorKey), samplingOpts, context);

          // Unlike the other SQL methods, this log line also prints the returned result info.
          LOGGER.info("Executed SQL query [requestId: {}] and saved result to serialized file in {} ms;\nResult info:{}",
              context.requestId(), context.elapsedTime().toMillis(), resultInfo);
          return resultInfo;
        });
  }



  /**
   * Executes data format conversion
   *
   * @param source a source of data
   * @param sink a sink to save data in target format
   * @param saveOpts save options to be used when saving to sink
   * @param timeoutSeconds timeout value in seconds
   * @throws TException
   */
  @Override
  public void executeConversion(AnySource source,
      AnySink sink, SaveOptions saveOpts, int timeoutSeconds) throws TException {
    if (null == source) {
      failMissingRequiredArg("source");
    }
    if (null == sink) {
      failMissingRequiredArg("sink");
    }
    // Reuses the EXECUTE_SQL_TO_SINK request type, so a conversion is dispatched under the same
    // type as a SQL-to-sink call, with a fixed description that names neither source nor sink.
    newRequestDispatcher(RequestTypes.EXECUTE_SQL_TO_SINK).setDescription("Convert Dataset")
        .setTimeoutSeconds(timeoutSeconds)
        .dispatch(context -> {
          SparkSession sparkSession = context.flintEnv().getSparkSession();
          QueryManager queryManager = context.flintEnv().getQueryManager();

          Client client = context.client();
          LOGGER.info("Client [id:{}, address:{}] is converting dataset [requestId:{}, "
                  + "timeoutSeconds:{}, source:{}, sink:{}, saveOpts:{}]",
              client.getClientId(), client.getRemoteAddressString(), context.requestId(),
              timeoutSeconds, source, sink, saveOpts);

          // A lambda that creates the dataset from the source takes the place of a SqlQuery, so
          // the dataset is built only when the query manager invokes it; sampling is passed as
          // null.
          queryManager.executeToSink(() -> DatasetFactory.create(source, sparkSession), sink,
              saveOpts, null, context);

          LOGGER.info("Converted dataset [requestId: {}] in {} ms", context.requestId(),
              context.elapsedTime().toMillis());
          // Null satisfies the lambda's return type; the void method returns nothing to the
          // client.
          return null;
        });
  }



  /**
   * Touches a cursor, if not already expired or removed
   * @param cursorId ID of cursor
   * @return true if succeeded, false if failed (e.g. cursor already expired or removed)
   */
  @Override
  public boolean touchCursor(String cursorId) throws TException {
    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }

    // No timeout is set on this dispatcher, unlike the execute methods.
    return newRequestDispatcher(RequestTypes.CURSOR_TOUCH)
        .setDescription("Touch Cursor [id=" + cursorId + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is touching cursor [cursorId:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
          // A false result is not an error here: it is logged at info level and returned, whereas
          // getCursor and closeCursor throw NoSuchCursorException for a missing cursor.
          if (queryManager.touchCursor(cursorId, context)) {
            return true;
          }
          LOGGER.info("Client [id:{}, address:{}] has failed to touch cursor [cursorId:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
          return false;
        });
  }


  /**
   * Returns info for a cursor, if not already expired or removed
   * @param cursorId ID of cursor
   * @return CursorInfo if succeeded; throws NoSuchCursorException if the cursor does not exist
   */
  @Override
  public CursorInfo getCursor(String cursorId) throws TException {
    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }

    return newRequestDispatcher(RequestTypes.CURSOR_GET)
        .setDescription("Get Cursor [id=" + cursorId + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is getting info for cursor "
                  + "[cursorId:{}, requestId:{}]", client.getClientId(),
              client.getRemoteAddressString(), cursorId, context.requestId());
          // A null from the query manager means the ID is unknown, for example expired or already
          // closed.
          Cursor cursor = queryManager.getCursor(cursorId);
          if (null == cursor) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent cursor "
                    + "[cursorId:{}, requestId:{}]", client.getClientId(),
                client.getRemoteAddressString(), cursorId, context.requestId());
            // Thrown inside the lambda, so it goes through the dispatcher before reaching the
            // client.
            throw new NoSuchCursorException(cursorId);
          }
          return ThriftServerHelper.toCursorInfo(cursor);
        });
  }


  /**
   * Returns list of all open cursors
   * @return list of CursorInfo structs
   */
  @Override
  public List<CursorInfo> getCursors() throws TException {
    // Takes no arguments, so nothing is validated before dispatch.
    return newRequestDispatcher(RequestTypes.CURSOR_LIST)
        .setDescription("List Cursors")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is getting info for all cursors [requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), context.requestId());
          // Converts each open cursor to CursorInfo; with no cursors the result is an empty list.
          return queryManager.getAllCursors().stream()
              .map(ThriftServerHelper::toCursorInfo)
              .collect(Collectors.toList());
        });
  }


  /**
   * Closes the cursor.
   * @param cursorId ID of cursor to close
   */
  @Override
  public void closeCursor(String cursorId) throws TException {
    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }

    newRequestDispatcher(RequestTypes.CURSOR_CLOSE)
        .setDescription("Close Cursor [id=" + cursorId + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is closing cursor [cursorId:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
          // The query manager reports false when there is no cursor with this ID, which becomes
          // NoSuchCursorException; closing the same ID twice therefore fails on the second call.
          if (!queryManager.closeCursor(cursorId, context)) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent cursor [cursorId:{}, requestId:{}]",
                client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
            throw new NoSuchCursorException(cursorId);
          }
          return null;
        });
  }


  /**
   * Fetches up to maxRows of rows from cursor and returns them as list of Row structs
   * @param cursorId ID of cursor
   * @param maxRows maximum number of rows to fetch
   * @return list of Thrift Rows
   */
  @Override
  public List<Row> fetchCursorRowsList(String cursorId, int maxRows) throws TException {
    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }
    // Zero is accepted, so a call with maxRows 0 still looks up the cursor and calls the fetch;
    // only negative counts are rejected.
    if (maxRows < 0) {
      failIllegalArg("maxRows", "Value must be >= 0");
    }

    return newRequestDispatcher(RequestTypes.CURSOR_FETCH_ROWS)
        .setDescription("Fetch Cursor Rows [id=" + cursorId + ", max=" + maxRows + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is fetching rows from cursor "
                  + "[cursorId:{}, maxRows:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, maxRows, context.requestId());
          // The cursor is looked up again on every fetch, so a cursor that expires between calls
          // fails here with NoSuchCursorException.
          Cursor cursor = queryManager.getCursor(cursorId);
          if (null == cursor) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent cursor [cursorId:{}, requestId:{}]",
                client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
            throw new NoSuchCursorException(cursorId);
          }
          // Adds the cursor's query description to the request description, so this fetch can be
          // matched to the query that made the cursor.
          context.appendDescription(cursor.getQueryDesc());
          // Fetching continues from where the last fetch of this cursor stopped, until
          // rewindCursor resets it.
          return cursor.fetchRowsList(maxRows, context);
        });
  }


  /**
   * Fetches up to maxRows of rows from cursor and returns them as list of Avro rows in binary format.
   * It is up to client to decode binary data with built-in Avro support.
   * Method fetchCursorRowsList() is simpler for clients to use.
   * @param cursorId ID of cursor
   * @param maxRows maximum number of rows to fetch
   * @return list of Avro rows in binary format
   */
  @Override
  public List<ByteBuffer> fetchCursorRowsAvro(String cursorId, int maxRows) throws TException {

    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }
    if (maxRows < 0) {
      failIllegalArg("maxRows", "Value must be >= 0");
    }

    // Differs from fetchCursorRowsList in the request type and the Avro fetch call; the
    // description text is the same for both.
    return newRequestDispatcher(RequestTypes.CURSOR_FETCH_AVRO)
        .setDescription("Fetch Cursor Rows [id=" + cursorId + ", max=" + maxRows + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is fetching rows from cursor "
                  + "[cursorId:{}, maxRows:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, maxRows, context.requestId());
          Cursor cursor = queryManager.getCursor(cursorId);
          if (null == cursor) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent cursor [cursorId:{}, requestId:{}]",
                client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
            throw new NoSuchCursorException(cursorId);
          }
          context.appendDescription(cursor.getQueryDesc());
          // Each ByteBuffer holds one Avro-encoded row that the client must decode itself.
          return cursor.fetchRowsAvro(maxRows, context);
        });
  }


  /**
   * Rewinds (resets) cursor, to allow fetching records from beginning again.
   * @param cursorId ID of cursor
   */
  @Override
  public void rewindCursor(String cursorId) throws TException {
    if (StringUtils.isEmpty(cursorId)) {
      failMissingRequiredArg("cursorId");
    }

    newRequestDispatcher(RequestTypes.CURSOR_REWIND)
        .setDescription("Rewind Cursor [id=" + cursorId + "]")
        .dispatch(context -> {
          QueryManager queryManager = context.flintEnv().getQueryManager();
          Client client = context.client();
          LOGGER.debug("Client [id:{}, address:{}] is rewinding cursor [cursorId:{}, requestId:{}]",
              client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
          Cursor cursor = queryManager.getCursor(cursorId);
          if (null == cursor) {
            LOGGER.warn("Client [id:{}, address:{}] attempted to access non-existent cursor [cursorId:{}, requestId:{}]",
                client.getClientId(), client.getRemoteAddressString(), cursorId, context.requestId());
            throw new NoSuchCursorException(cursorId);
          }
          // After a rewind the next fetch, in either format, starts again from the first row.
          cursor.rewind(context);
          return null;
        });
  }


  /**
   * Returns info for all result sets that are currently cached on the server.
   * @return list of CachedResultInfo structs
   */
  @Override
  public List<CachedResultInfo> getCachedResults() {
    // Runs outside the dispatcher, so this call gets no request type, timeout, description or
    // logging, and uses the handler's own environment rather than a request context.
    QueryManager queryManager = this.flintEnv().getQueryManager();
    // Maps each cached result to CachedResultInfo; with nothing cached the list is empty.
    return queryManager.getAllCachedResults().stream()
        .map(ThriftServerHelper::toCachedResultInfo)
        .collect(Collectors.toList());
  }

  /**
   * Clears the cache for all cached results on the server.
   * This method is meant to be used with caution: any other clients who are using these cached result sets
   * will now suddenly find their result sets have disappeared.
   */
  @Override
  public void clearCachedResults() {
    // Also runs outside the dispatcher, with no argument checks and no log entry recording which
    // client cleared the cache.
    QueryManager queryManager = this.flintEnv().getQueryManager();
    queryManager.disposeAllCachedResultsQuietlyWithForce();
  }

}
