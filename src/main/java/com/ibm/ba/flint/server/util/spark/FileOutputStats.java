/*
 * Holds three long accumulators that count partitions, rows and bytes written; they are created on
 * the driver from a SparkContext and reach tasks through serialization. Tasks add to them and the
 * driver reads the totals with sum(), as toString does.
 */
package com.ibm.ba.flint.server.util.spark;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.SparkContext;
import org.apache.spark.util.LongAccumulator;

public class FileOutputStats implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final LongAccumulator partitionsWritten;
	
	private final LongAccumulator rowsWritten;
	
	private final LongAccumulator bytesWritten;
	
	/**
	 * Must run where the SparkContext lives, because the accumulators are registered with it when
	 * created.
	 */
	public FileOutputStats(SparkContext sparkCtx) {
		this.partitionsWritten = sparkCtx.longAccumulator();
		this.rowsWritten = sparkCtx.longAccumulator();
		this.bytesWritten = sparkCtx.longAccumulator();
	}
	
	public LongAccumulator getPartitionsWritten() {
		return partitionsWritten;
	}
	
	public LongAccumulator getRowsWritten() {
		return rowsWritten;
	}
	
	public LongAccumulator getBytesWritten() {
		return bytesWritten;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("partitionsWritten", partitionsWritten.sum())
			.append("rowsWritten", rowsWritten.sum())
			.append("bytesWritten", bytesWritten.sum())
			.build();
	}
}
