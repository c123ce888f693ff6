/*
 * Parses a SQL string once with the session's parser and keeps the unresolved logical plan, so
 * each execute builds a dataset from it without parsing again. The key for caching comes from the
 * SQL text. The tables the plan reads are collected at construction; when a collator key is given
 * they become "table:" tags that set the collator scope, otherwise both collator fields stay null
 * and their getters return empty. Invalid SQL fails the constructor with ParseException.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.collation.CollatorScope;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.TableIdentifier;
import org.apache.spark.sql.catalyst.analysis.UnresolvedRelation;
import org.apache.spark.sql.catalyst.parser.ParseException;
import org.apache.spark.sql.catalyst.parser.ParserInterface;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

public class SqlQuery implements Query {

  private final SparkSession sparkSession;
  private final String sql;
  private final CacheKey cacheKey;
  private final LogicalPlan plan;
  private final CollatorKey collatorKey;
  private final CollatorScope collatorScope;
  private final List<TableIdentifier> referencedTables;

  public SqlQuery(
      SparkSession sparkSession,
      String sql,
      Optional<CollatorKey> collatorKey) throws ParseException {

    Objects.requireNonNull(sparkSession);
    Objects.requireNonNull(sql);
    Objects.requireNonNull(collatorKey);

    this.sparkSession = sparkSession;
    this.sql = sql;
    // The key comes from the raw text only; the collator key plays no part in it.
    this.cacheKey = CacheKey.wrap(sql);

    // Parse the plan and inspect its properties to determine the query scope
    ParserInterface sqlParser = sparkSession.sessionState().sqlParser();
    this.plan = sqlParser.parsePlan(sql);
    this.referencedTables = getReferencedTables(plan);

    if (collatorKey.isPresent()) {
      // For a query reading sales and db.items, the tags are table:sales and table:db.items.
      List<String> tags = referencedTables.stream().map(t -> "table:" + t.unquotedString())
          .collect(Collectors.toList());
      this.collatorScope = CollatorScope.fromTags(tags);
      this.collatorKey = collatorKey.get();
    } else {
      this.collatorScope = null;
      this.collatorKey = null;
    }
  }

  /**
   * Walks only the leaves of the parsed plan and keeps unresolved table references; other leaves
   * add nothing, and a table read twice appears twice.
   */
  private static List<TableIdentifier> getReferencedTables(LogicalPlan queryPlan) {
    return JavaConversions.seqAsJavaList(queryPlan.collectLeaves()).stream().flatMap(p -> {
      if (p instanceof UnresolvedRelation) {
        UnresolvedRelation relation = (UnresolvedRelation) p;
        // The last name part is the table, the ones before it the database and the catalog.
        Seq<String> parts = relation.multipartIdentifier();
        int n = parts.size();
        // For parts [cat, db, t], n is 3, giving table t, database db and catalog cat; for [t]
        // alone, both options are empty.
        TableIdentifier tableIdentifier = new TableIdentifier(parts.apply(n - 1),
            n > 1 ? Option.apply(parts.apply(n - 2)) : Option.<String>empty(),
            n > 2 ? Option.apply(parts.apply(n - 3)) : Option.<String>empty());
        return Stream.of(tableIdentifier);
      }
      return Stream.empty();
    }).collect(Collectors.toList());
  }

  @Override
  public Optional<CacheKey> getCacheKey() {
    return Optional.of(cacheKey);
  }

  @Override
  public Optional<CollatorKey> getCollatorKey() {
    return Optional.ofNullable(collatorKey);
  }

  @Override
  public Optional<CollatorScope> getCollatorScope() {
    return Optional.ofNullable(collatorScope);
  }
  
  @Override
  public List<TableIdentifier> getReferencedTables() {
    return referencedTables;
  }
  
  @Override
  public Dataset<Row> execute() {
    // Dataset.ofRows builds a new query execution and analyzes the stored plan on each call, so
    // catalog changes after construction are picked up.
    return Dataset.ofRows(sparkSession, plan);
  }

  @Override
  public String toString() {
    // Prints only the SQL text, in the shared Query layout.
    return new ToStringBuilder(this, TO_STRING_STYLE)
        .append("sql", sql)
        .build();
  }
}
