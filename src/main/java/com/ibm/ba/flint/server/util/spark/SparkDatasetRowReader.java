/*
 * Exposes a Spark dataset as a row reader by passing its local iterator, which pulls partitions to
 * the driver, to a SparkRowReader that does all the reading. The dataset can first be persisted at
 * a given storage level, and close then unpersists it.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.WritableRow;

import java.io.IOException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;

public class SparkDatasetRowReader implements RowReader {
	private final Dataset<Row> dataset;
	private final boolean persisted;

	private final SparkRowReader rowReader;
	
	public SparkDatasetRowReader(Schema flintSchema, Dataset<Row> dataset) {
		this(flintSchema, dataset, StorageLevel.NONE());
	}
	
	public SparkDatasetRowReader(
		Schema flintSchema, 
		Dataset<Row> dataset, 
		StorageLevel storageLevel
	) {
		if (null == flintSchema) {
			throw new IllegalArgumentException("flintSchema was null");
		} else if (null == dataset) {
			throw new IllegalArgumentException("dataset"); 
		}
		
		// A null or NONE level skips persistence; persisted records whether close must unpersist.
		if (null != storageLevel && !StorageLevel.NONE().equals(storageLevel)) {
			this.dataset = dataset.persist(storageLevel);
			this.persisted = true;
		} else {
			this.dataset = dataset;
			this.persisted = false;
		}
		
		// Built from this.dataset, so rows come from the persisted dataset when one was made.
		this.rowReader = new SparkRowReader(flintSchema, this.dataset.toLocalIterator());
	}
	
	@Override
	public boolean hasMore() {
		return this.rowReader.hasMore();
	}

	@Override
	public Object[] readArray(Object[] reuse) throws IOException {
		return this.rowReader.readArray(reuse);
	}

	@Override
	public ReadableRow readRow() {
		return this.rowReader.readRow();
	}

	@Override
	public void readRow(WritableRow target) throws IOException {
		this.rowReader.readRow(target);
	}

	@Override
	public void close() {
		try {
			this.rowReader.close();
		} finally {
			if (this.persisted) {
				this.dataset.unpersist();
			}
		}
	}
}
