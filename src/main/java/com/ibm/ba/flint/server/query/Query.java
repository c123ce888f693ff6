package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.collation.CollatorScope;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.TableIdentifier;

/**
 * A query to be executed
 */
@FunctionalInterface
public interface Query {
	/**
	 * Shared style for query toString output: no class name or hash, and each field on its own
	 * indented line inside square brackets.
	 */
	public static final ToStringStyle TO_STRING_STYLE = new ToStringStyle() {
		private static final long serialVersionUID = 1L;
		{
			setUseClassName(false);
			setUseIdentityHashCode(false);
			setContentStart("[");
			setFieldSeparator(SystemUtils.LINE_SEPARATOR + "  ");
			setFieldSeparatorAtStart(true);
			setContentEnd(SystemUtils.LINE_SEPARATOR + "]");
		}
	};

	/**
	 * Get the cache key for this query
	 */
	default Optional<CacheKey> getCacheKey() {
		// An empty key means the query's results are not cached by key.
		return Optional.empty();
	}

	/**
	 * Get the collator key for this query, if any.
	 */
	default Optional<CollatorKey> getCollatorKey() {
		return Optional.empty();
	}
	
	/**
	 * Get the collator scope for this query.
	 */
	default Optional<CollatorScope> getCollatorScope() {
		return Optional.empty();
	}
	
	/**
	 * Get the list of tables that are referenced in this query. 
	 */
	default List<TableIdentifier> getReferencedTables() {
		// Returns an immutable empty list; callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Execute this query and return the result dataset.
	 */
	public Dataset<Row> execute();
}
