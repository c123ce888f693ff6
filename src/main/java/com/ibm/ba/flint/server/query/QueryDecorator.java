/*
 * Forwards each overridden Query call to a wrapped, non-null query, so subclasses can replace
 * single methods and inherit the rest; text, hash and equality also come from the delegate.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.collation.CollatorScope;

import java.util.Objects;
import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class QueryDecorator implements Query {

	private final Query delegate;
	
	public QueryDecorator(Query delegate) {
		Objects.requireNonNull(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public Optional<CacheKey> getCacheKey() {
		return delegate.getCacheKey();
	}

	@Override
	public Optional<CollatorKey> getCollatorKey() {
		return delegate.getCollatorKey();
	}
	
	@Override
	public Optional<CollatorScope> getCollatorScope() {
		return delegate.getCollatorScope();
	}
	
	@Override
	public Dataset<Row> execute() {
		return delegate.execute();
	}
	
	@Override
	public String toString() {
		return delegate.toString();
	}
	
	@Override
	public int hashCode() {
		return delegate.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares the delegate with the other object directly, so the result is whatever the
		// delegate's equals returns for it.
		return delegate.equals(o);
	}
}
