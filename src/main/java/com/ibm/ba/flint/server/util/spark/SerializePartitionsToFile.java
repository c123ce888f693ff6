/*
 * Task body that writes the rows of one Spark partition to its own file under an output directory,
 * using a row writer built from a schema and a stream factory. Each task resolves the file system
 * from a serializable Hadoop configuration and streams the rows through one reused row wrapper. It
 * checks for a task kill before, during and after writing. A failed write deletes the partial file
 * and rethrows; a successful write adds its partition, row and byte counts to the optional shared
 * accumulators.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.hadoop.fs.FSUtils;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.RowWriter;
import com.ibm.ba.flint.util.StreamRowWriterFactory;

import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Row;
import org.apache.spark.util.SerializableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializePartitionsToFile implements ForeachPartitionFunction<Row> {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(SerializePartitionsToFile.class);
	
	private final Schema schema;
	
	private final String outPath;
	
	private final String fileExtension;
	
	private final StreamRowWriterFactory writerFactory;
	
	/**
	 * Hadoop's Configuration is not Java-serializable, so it reaches executors inside this
	 * wrapper.
	 */
	private final SerializableConfiguration hadoopConfHolder;
	
	private final FileOutputStats outputStats;
	
	public SerializePartitionsToFile(
		Schema schema, 
		String outPath,
		String fileExtension, 
		Configuration hadoopConf, 
		StreamRowWriterFactory writerFactory,
		FileOutputStats outputStats
	) {
		// fileExtension and outputStats may be null; the other arguments are required.
		if (null == schema) {
			throw new IllegalArgumentException("schema was null");
		} else if (null == outPath) {
			throw new IllegalArgumentException("outPath was null");
		} else if (null == hadoopConf) {
			throw new IllegalArgumentException("hadoopConf was null");
		} else if (null == writerFactory) {
			throw new IllegalArgumentException("writerFactory was null");
		}
	
		this.schema = schema;
		this.outPath = outPath;
		this.fileExtension = fileExtension;
		this.writerFactory = writerFactory;
		this.hadoopConfHolder = new SerializableConfiguration(hadoopConf);
		this.outputStats = outputStats;
	}
	
	/**
	 * Partition 7 with extension "csv" gives part-00007.csv; an empty or null extension gives
	 * part-00007.
	 */
	private static String getPartFileName(int partId, String extension) {
		if (StringUtils.isNotEmpty(extension)) {
			return String.format("part-%05d.%s", partId, extension);
		} else {
			return String.format("part-%05d", partId);
		}
	}

	public Optional<FileOutputStats> getOutputStats() {
		return Optional.ofNullable(outputStats);
	}
	
	@Override
	public void call(Iterator<Row> rowIter) throws Exception {
		final int partId = TaskContext.getPartitionId();
		Configuration hadoopConf = hadoopConfHolder.value();
		Path partFile = new Path(outPath, getPartFileName(partId, fileExtension));
		FileSystem fs = partFile.getFileSystem(hadoopConf);
		final long rowsWritten;
		final long bytesWritten;
		
		TaskContext.get().killTaskIfInterrupted();
		
		LOGGER.debug("Serializing partition {} to path: {}", partId, partFile);
		
		// Overwrite is false, so an existing file at this path makes create fail instead of
		// replacing the file.
		try (FSDataOutputStream out = fs.create(partFile, false)) {
			long rowCt = 0;
			try (RowWriter writer = writerFactory.create(schema, out)) {
				// One wrapper is pointed at each row in turn, so no wrapper is allocated per row.
				SparkReadableRow sourceRow = new SparkReadableRow(null);
				
				while (rowIter.hasNext()) {
					sourceRow.setSparkRow(rowIter.next());
					writer.writeRow(sourceRow);
					
					// Checks for cancellation every 5000 rows, so a killed task stops after a
					// bounded amount of work.
					if (++rowCt % 5000 == 0) {
						TaskContext.get().killTaskIfInterrupted();
					}
				}
			}
			
			rowsWritten = rowCt;
			
			// the writer is closed first so that all of its output is counted
			out.flush();
			
			bytesWritten = out.getPos();
			
			TaskContext.get().killTaskIfInterrupted();
		} catch (Exception ex) {
			LOGGER.error("Failed to serialize partition {} to path: {}", partId, partFile, ex);
			// Removes the partial file so that a retry of this partition is not blocked by the
			// no-overwrite create.
			FSUtils.deleteQuietly(fs, partFile, false);
			throw ex;
		}
		
		LOGGER.debug("Serialized {} rows and {} bytes to path: {}", rowsWritten, bytesWritten, partFile);
		
		if (null != outputStats) {
			outputStats.getPartitionsWritten().add(1);
			outputStats.getRowsWritten().add(rowsWritten);
			outputStats.getBytesWritten().add(bytesWritten);
		}
	}
}
