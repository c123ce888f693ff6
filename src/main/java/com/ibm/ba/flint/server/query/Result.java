package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.RowReader;

import java.io.IOException;
import java.time.Instant;

/**
 * Represents a result
 * 
 * Note that there is no direct access to the result. All interactions are
 * performed through the {@link RowReader} interface.
 */
public interface Result {

	/**
	 * Time at which the result was created.
	 */
	public Instant getCreatedTime();
	
	public Query getQuery();

	/**
	 * Get the schema of the result
	 */
	Schema getSchema();

	/**
	 * Get the number of columns in the result
	 */
	int getColumnCount();

	/**
	 * Consume rows in the result
	 */
	void consume(ReaderConsumer consumer, RequestContext requestContext) throws IOException;
	
	/**
	 * Open a row reader for this result. Note that the caller must close this stream when done.
	 */
	RowReader openReader(RequestContext requestContext) throws IOException;

	/**
	 * Write the result to the provided sink
	 */
	void write(SinkWriter sinkWriter);
}
