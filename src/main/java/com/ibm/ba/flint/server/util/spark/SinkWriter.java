/*
 * Writes a dataset to the sink described by a Thrift union: nothing for the null sink, a JDBC
 * table, or a file path in a named format. Optional save options are applied to Spark's
 * DataFrameWriter in a fixed order: partitioning, bucketing, sorting, then the conflict mode, and
 * each one rejects an empty column list. Sink-specific options are gathered into one map and
 * passed to the writer before the final jdbc or save call, which runs the write job.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.BucketBy;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.JdbcSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;

public class SinkWriter {
	private final AnySink sink;
	/**
	 * May be null, in which case the writer keeps Spark's defaults.
	 */
	private final SaveOptions saveOpts;
	
	public SinkWriter(AnySink sink, SaveOptions saveOpts) {
		if (null == sink) {
			throw new NullPointerException("sink must not be null");
		}
		this.sink = sink;
		this.saveOpts = saveOpts;
	}
	
	private static DataFrameWriter<Row> applySaveOptions(DataFrameWriter<Row> writer, SaveOptions saveOpts) {
		DataFrameWriter<Row> result = writer;
		if (null != saveOpts) {
			result = applyPartitionBy(result, saveOpts);
			result = applyBucketBy(result, saveOpts);
			result = applySortBy(result, saveOpts);
			result = applyConflictAction(result, saveOpts);
		}
		return result;
	}
	
	private static DataFrameWriter<Row> applyPartitionBy(DataFrameWriter<Row> writer, SaveOptions saveOpts) {
		if (saveOpts.isSetPartitionBy()) {
			if (saveOpts.getPartitionBy().isEmpty()) {
				throw new IllegalArgumentException("partitionBy was empty");
			}
			return writer.partitionBy(saveOpts.getPartitionBy().toArray(new String[saveOpts.getPartitionBySize()]));
		}
		return writer;
	}
	
	private static DataFrameWriter<Row> applyBucketBy(DataFrameWriter<Row> writer, SaveOptions saveOpts) {
		if (saveOpts.isSetBucketBy()) {
			final BucketBy bucketBy = saveOpts.getBucketBy();
			if (bucketBy.getNumBuckets() < 2) {
				throw new IllegalArgumentException("bucketBy.numBuckets was < 2");
			} else if (bucketBy.getFields().isEmpty()) {
				throw new IllegalArgumentException("bucketBy.fields was empty");
			}
			// Spark's bucketBy takes the first column apart from the rest: fields [a, b, c] become
			// "a" and [b, c], and a single field leaves an empty array.
			String first = bucketBy.getFields().get(0);
			String[] others = bucketBy
				.getFields()
				.subList(1, bucketBy.getFieldsSize())
				.toArray(new String[bucketBy.getFieldsSize() - 1]);
			return writer.bucketBy(bucketBy.getNumBuckets(), first, others);
		}
		return writer;
	}
	
	private static DataFrameWriter<Row> applySortBy(DataFrameWriter<Row> writer, SaveOptions saveOpts) {
		if (saveOpts.isSetSortBy()) {
			if (saveOpts.getSortBy().isEmpty()) {
				throw new IllegalArgumentException("sortBy was empty");
			}
			
			// Same split as for bucketing: sortBy [x, y] passes "x" and [y].
			String first = saveOpts.getSortBy().get(0);
			String[] others = saveOpts
				.getSortBy()
				.subList(1, saveOpts.getSortBySize())
				.toArray(new String[saveOpts.getSortBySize() - 1]);
			return writer.sortBy(first, others);
		}
		return writer;
	}
	
	private static DataFrameWriter<Row> applyConflictAction(DataFrameWriter<Row> writer, SaveOptions saveOpts) {
		if (saveOpts.isSetConflictAction()) {
			switch (saveOpts.getConflictAction()) {
			case APPEND:
				return writer.mode(SaveMode.Append);
			case IGNORE:
				return writer.mode(SaveMode.Ignore);
			case OVERWRITE:
				return writer.mode(SaveMode.Overwrite);
			// Any action not listed here falls back to failing when the target already exists.
			default:
				return writer.mode(SaveMode.ErrorIfExists);
			}
		}
		return writer;
	}
	
	public void write(Dataset<Row> dataset) {
		// Returns before the dataset's writer is created, so save options are not checked for a
		// null sink.
		if (sink.isSetNul()) {
			// no-op sink
			return;
		}
		DataFrameWriter<Row> writer = dataset.write();
		
		writer = applySaveOptions(writer, saveOpts);
		
		Map<String, String> options = new HashMap<>();
		
		if (sink.isSetJdbc()) {
			JdbcSink jdbcSink = sink.getJdbc();
			Properties connProps = new Properties();	
			// Copies the sink's connection properties into a Properties object, which is the form
			// Spark's jdbc call takes.
			connProps.putAll(jdbcSink.getProperties());
			if (jdbcSink.isSetOptions()) {
				options.putAll(jdbcSink.getOptions());
			}
			writer
				.options(options)
				.jdbc(jdbcSink.getUrl(), jdbcSink.getTable(), connProps);
		} else if (sink.isSetFile()) {
			FileSink fileSink = sink.getFile();
			if (fileSink.isSetOptions()) {
				options.putAll(fileSink.getOptions());
			}
			
			if ("parquet".equals(fileSink.getFormat())) {
				// use a 10MB parquet block size unless one was given
				options.putIfAbsent("parquet.block.size", Integer.toString(10*1024*1024));
			}
			
			writer
				.format(fileSink.getFormat())
				.options(options)
				.save(fileSink.getPath());
		} else {
			// Reached when the union holds neither a JDBC sink nor a file sink.
			throw new IllegalArgumentException("Unsupported sink: " + sink.toString());
		}
	}
}
