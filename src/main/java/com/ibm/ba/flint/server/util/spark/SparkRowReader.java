package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.util.Iterator;

import org.apache.spark.sql.Row;

/**
 * Implements {@link AbstractRowReader} for Spark rows.
 */
public class SparkRowReader extends AbstractRowReader {

  private final Iterator<Row> iter;
  private final SparkReadableRow readableRow;

  /**
   * Constructs a new {@code SparkRowReader} from an {@code Iterator}.
   * 
   * @param flintSchema
   *          the schema associated with the rows, not {@code null}
   * @param iter
   *          the {@code Iterator}, not {@code null}
   */
  public SparkRowReader(Schema flintSchema, Iterator<Row> iter) {
    super(flintSchema);

    if (null == iter) {
      throw new IllegalArgumentException("iter was null");
    }
    this.iter = iter;

    readableRow = new SparkReadableRow(null);
  }

  @Override
  public boolean hasMore() {
    return iter.hasNext();
  }

  @Override
  public ReadableRow readRow() {
    readableRow.setSparkRow(iter.next());
    return readableRow;
  }

  @Override
  public void close() {
    // not applicable
  }
}
