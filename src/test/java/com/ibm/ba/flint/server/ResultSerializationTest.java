/*
 * Checks that a Spark result written to partition files by the result serializer reads back
 * unchanged, for every serialization format, both without and with encryption. A seven-row query
 * spread over three partitions is first turned into the expected Thrift rows through the dataset
 * row reader. The serializer is then called by reflection, its output directory is listed and
 * measured, and the deserializer's rows are compared with the expected list. The rows helper
 * drains any RowReader into a list, so both sides compare as plain Thrift rows.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.server.util.spark.SparkDatasetRowReader;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftListRowWriter;
import com.ibm.ba.flint.util.ResultDeserializer;
import com.ibm.ba.flint.util.RowReader;

/**
 * J28/J64 below the server: ResultSerializer (SerializePartitionsToFile) writes a result in each
 * format, plain and encrypted, and ResultDeserializer reads it back row for row.
 */
class ResultSerializationTest {

	/**
	 * Drains the reader into a new list through a list-backed writer; the try block closes the
	 * reader and the writer even if a read fails, and the list is returned only after both are
	 * closed.
	 */
	private static List<Row> rows(Schema schema, RowReader reader) throws IOException {
		List<Row> rows = new ArrayList<>();
		try (RowReader r = reader; ThriftListRowWriter writer = new ThriftListRowWriter(schema, rows)) {
			while (r.hasMore()) {
				writer.writeRow(r.readRow());
			}
		}
		return rows;
	}

	@Test
	void j28_roundTripInEachFormat() throws Exception {
		SparkSession spark = TestServer.get().flintEnv().getSparkSession();
		SparkContext sc = spark.sparkContext();
		// range(0, 7, 1, 3) yields ids 0 to 6 in three partitions, which is why the checks expect
		// 7 rows and 3 part files; id 2 gets a NULL string so nulls are part of the round trip,
		// and every other string carries the marker searched for in encrypted files.
		Dataset<org.apache.spark.sql.Row> data = spark.sql("SELECT CAST(id AS TINYINT) AS b, CAST(id AS SMALLINT) AS sh,"
				+ " CAST(id AS INT) AS i, id AS l, CAST(id AS FLOAT) / 4 AS f, id / 3D AS d,"
				+ " CAST(id / 8 AS DECIMAL(12,3)) AS dec, IF(id = 2, NULL, concat('zq_marker_', id)) AS s,"
				+ " id % 2 = 0 AS bool, date_add(DATE'2020-02-28', CAST(id AS INT)) AS dt,"
				+ " TIMESTAMP'2020-01-01 10:20:30.123456' + make_interval(0, 0, 0, id) AS ts,"
				+ " CAST(concat('x', id) AS BINARY) AS bin FROM range(0, 7, 1, 3)");
		// The Thrift schema is derived once and passed to the expected reader, the serializer and
		// the deserializer, so all three agree on column types.
		Schema schema = ThriftServerHelper.toSchema(data.schema());
		List<Row> expected = rows(schema, new SparkDatasetRowReader(schema, data));
		assertEquals(7, expected.size());

		Path dir = new Path(TestServer.DIR.resolve("rs_results").toUri());
		FileSystem fs = dir.getFileSystem(sc.hadoopConfiguration());
		// The serializer is looked up by name and reached reflectively; setAccessible lifts the
		// language access checks on its constructor and serialize method.
		Class<?> serializerClass = Class.forName("com.ibm.ba.flint.server.query.ResultSerializer");
		Constructor<?> ctor = serializerClass.getConstructor(SparkContext.class, Path.class, FileSystem.class,
				ICryptoProvider.class);
		Method serialize = serializerClass.getMethod("serialize", Schema.class, Dataset.class, SerializationFormat.class);
		ctor.setAccessible(true);
		serialize.setAccessible(true);
		// Indexed by SerializationFormat.getValue(), this gives the extension each format's part
		// files must carry, so the enum values must stay 0 to 3 in this order.
		String[] extensions = { "avro", "thrift", "thrift.gz", "thrift.snappy" };

		// A null provider writes plain files, and the AES provider from the encrypted cache test
		// covers the encrypted path.
		for (ICryptoProvider provider : new ICryptoProvider[] { null, new EncryptedResultCacheTest.AesProvider() }) {
			Object serializer = ctor.newInstance(sc, dir, fs, provider);
			for (SerializationFormat format : SerializationFormat.values()) {
				String what = format + (null == provider ? "" : " encrypted");
				SerializedResultInfo info = (SerializedResultInfo) serialize.invoke(serializer, schema, data, format);
				assertEquals(format, info.getFormat(), what);
				assertEquals(null != provider, info.isEncrypted(), what);
				assertEquals(7, info.getNumRows(), what);
				assertEquals(3, info.getNumPartitions(), what);

				// The result path is turned into a local directory; sorting the listing puts
				// part-00000 first, so index i lines up with each expected name.
				File[] parts = new File(new Path(info.getPath()).toUri().getPath()).listFiles();
				Arrays.sort(parts);
				long bytes = 0;
				for (int i = 0; i < parts.length; i++) {
					assertEquals(String.format("part-%05d.%s", i, extensions[format.getValue()]), parts[i].getName());
					bytes += parts[i].length();
					// ISO-8859-1 maps every byte to exactly one char, so the search sees the raw
					// bytes; the plain marker must appear in no encrypted part.
					if (null != provider) {
						assertFalse(new String(Files.readAllBytes(parts[i].toPath()), StandardCharsets.ISO_8859_1)
								.contains("zq_marker_"), what);
					}
				}
				assertEquals(3, parts.length, what);
				// The byte count the serializer reports must equal the sum of the part file sizes
				// on disk.
				assertEquals(info.getNumBytes(), bytes, what);

				// The deserializer gets the same provider as the serializer, so encrypted parts
				// are decrypted before the rows are compared.
				ResultDeserializer deserializer = new ResultDeserializer(sc.hadoopConfiguration(), provider);
				assertEquals(expected, rows(schema, deserializer.deserialize(schema, new Path(info.getPath()), format)),
						what);
			}
		}
	}
}
