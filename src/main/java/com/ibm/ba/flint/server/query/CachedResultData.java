/*
 * Package-private contract for the data behind a cached result: its schema, optional storage
 * descriptors, a validity check, reading rows back through a RowReader, writing them to a
 * SinkWriter, and disposal.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.server.util.spark.SinkWriter;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.RowReader;

import java.io.IOException;
import java.util.Optional;

interface CachedResultData {

  Schema getSchema();

  Optional<DatasetStorageInfo> getPersistedStorageInfo();

  Optional<SerializedResultInfo> getSerializedResultInfo();

  boolean isValid();

  RowReader openReader() throws IOException;

  void write(SinkWriter sinkWriter);

  void dispose();

}
