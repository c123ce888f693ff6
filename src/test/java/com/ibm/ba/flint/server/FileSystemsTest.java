/*
 * Checks the file systems and identity that the shared server's Hadoop configuration sets up.
 * Local files report a fixed owner and default permission. The process user has no groups. The
 * efile scheme stores encrypted bytes. Collation stores in the scratch directory hold no plain
 * text. Tests write data by running SQL into file sinks through a client, then inspect the bytes
 * on disk with java.nio and the statuses through Hadoop's FileSystem API taken from the server's
 * Spark context. Hadoop's Path is imported, so java.nio's Path is always written out in full.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.util.Utils;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.CacheStrategy;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.ConflictAction;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import com.ibm.ba.flint.thrift.types.Row;

/**
 * J60–J63: the file systems and crypto that the shared server's configuration switches on
 * (TestServer: fs.file.impl, the group mappings, fs.efile.impl with RSA keys, Spark IO encryption
 * and the scratch dir).
 */
class FileSystemsTest {

	/**
	 * The four bytes a Parquet file starts with; an encrypted part must not start with them.
	 */
	private static final byte[] PARQUET_MAGIC = "PAR1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Taken from the running Spark context, so it carries the server's file system settings rather
	 * than a default configuration.
	 */
	private static Configuration hadoopConf() throws Exception {
		return TestServer.get().flintEnv().getSparkSession().sparkContext().hadoopConfiguration();
	}

	private static void writeParquet(TestClient client, String path) throws Exception {
		// OVERWRITE lets a test write again over output left by an earlier run.
		client.query().executeSqlToSink("SELECT id FROM range(3)", 60, AnySink.file(new FileSink(path, "parquet")),
				new SaveOptions().setConflictAction(ConflictAction.OVERWRITE), null);
	}

	/**
	 * Lists regular files at any depth, excluding directories; closing the stream releases the
	 * walk's handles.
	 */
	private static List<java.nio.file.Path> files(java.nio.file.Path dir) throws IOException {
		try (Stream<java.nio.file.Path> walk = Files.walk(dir)) {
			return walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	@Test
	void j60_permissionAgnosticLocalFileSystem() throws Exception {
		java.nio.file.Path dir = TestServer.DIR.resolve("x");
		try (TestClient client = TestServer.client()) {
			writeParquet(client, dir.toString());
		}
		List<java.nio.file.Path> written = files(dir);
		assertTrue(written.stream().anyMatch(p -> p.getFileName().toString().endsWith(".parquet")), written.toString());
		// No .crc side files may appear beside the written parts.
		assertTrue(written.stream().noneMatch(p -> p.getFileName().toString().endsWith(".crc")), written.toString());

		Path part = new Path(written.get(0).toUri());
		FileSystem fs = part.getFileSystem(hadoopConf());
		FileStatus status = fs.getFileStatus(part);
		// Owner and group read back as nobody and the permission as the default, whatever the file
		// on disk holds. Setting mode 0 must leave the POSIX permissions unchanged.
		assertEquals("nobody", status.getOwner());
		assertEquals("nobody", status.getGroup());
		assertEquals(FsPermission.getFileDefault(), status.getPermission());
		Object before = Files.getPosixFilePermissions(written.get(0));
		fs.setPermission(part, new FsPermission((short) 0));
		assertEquals(before, Files.getPosixFilePermissions(written.get(0)));

		// a symbolic link's own status, not its target's
		java.nio.file.Path link = Files.createSymbolicLink(TestServer.DIR.resolve("x.link"), written.get(0));
		// getFileLinkStatus does not follow the link, unlike getFileStatus.
		FileStatus linkStatus = fs.getFileLinkStatus(new Path(link.toString()));
		assertTrue(linkStatus.isSymlink());
		// The target comes back as a URI, and its path part equals the absolute path the link was
		// created with.
		assertEquals(written.get(0).toString(), linkStatus.getSymlink().toUri().getPath());
		assertEquals("nobody", linkStatus.getOwner());
	}

	@Test
	void j61_dummyUserWithoutGroups() throws Exception {
		Configuration conf = hadoopConf();
		UserGroupInformation user = UserGroupInformation.getCurrentUser();
		// The server's current Hadoop user is DUMMY_USER with no groups.
		assertEquals("DUMMY_USER", user.getShortUserName());
		assertEquals(0, user.getGroupNames().length);
		// the process user has groups of its own, which the configured mappings hide
		String osUser = System.getProperty("user.name");
		// Hadoop's Groups raises IOException when it finds no group. Spark's lookup under the
		// server's Spark configuration returns an empty set.
		assertThrows(IOException.class, () -> new Groups(conf).getGroups(osUser));
		assertTrue(Utils.getCurrentUserGroups(TestServer.get().flintEnv().getSparkConf(), osUser).isEmpty());
	}

	@Test
	void j62_encryptedFileSystem() throws Exception {
		java.nio.file.Path dir = TestServer.DIR.resolve("enc/o");
		try (TestClient client = TestServer.client()) {
			writeParquet(client, "efile://" + dir);
			List<java.nio.file.Path> parts = files(dir).stream()
					.filter(p -> p.getFileName().toString().endsWith(".parquet")).collect(Collectors.toList());
			assertFalse(parts.isEmpty());
			for (java.nio.file.Path part : parts) {
				// Takes the first four bytes, zero-padded if the file is shorter, and requires
				// that they differ from PAR1.
				byte[] head = Arrays.copyOf(Files.readAllBytes(part), PARQUET_MAGIC.length);
				assertFalse(Arrays.equals(PARQUET_MAGIC, head), part.toString());
			}

			// Reading back through efile decrypts, so the dataset yields ids 0, 1 and 2 in order.
			client.dataset().prepareDataset(new DatasetSpec("j62", AnySource.parquet(new ParquetSource(List.of("efile://" + dir)))),
					new CacheOptions().setStrategy(CacheStrategy.OFF));
			List<Row> rows = client.query().executeSqlToResultSetCacheOFF("SELECT id FROM j62 ORDER BY id", 60, null).getRows();
			assertArrayEquals(new long[] { 0, 1, 2 }, rows.stream().mapToLong(r -> r.getValues().get(0).getLongValue()).toArray());
			client.dataset().removeDataset("j62");
		}
		// the directory goes entry by entry, each file with its key material
		Path encrypted = new Path("efile://" + dir);
		// delete must return true and leave nothing of the directory on the local disk.
		assertTrue(encrypted.getFileSystem(hadoopConf()).delete(encrypted, true));
		assertFalse(Files.exists(dir));
	}

	@Test
	void j63_collationStoresAreEncrypted() throws Exception {
		// A string unlike any other, searched for in the scratch files after the query.
		String marker = "zq_marker_1";
		try (TestClient client = TestServer.client()) {
			// The context entry sets the collator locale for this client's calls, giving the order
			// a, A, b, B, then the marker.
			client.context.put("collator.locale", "en_US");
			// The second column checks that DECOLLATE restores every value COLLATE produced.
			List<Row> rows = client.query().executeSqlToResultSetCacheOFF("SELECT name, DECOLLATE(COLLATE(name)) = name "
					+ "FROM VALUES ('b'), ('" + marker + "'), ('A'), ('a'), ('B') AS t(name) ORDER BY COLLATE(name)", 60, null).getRows();
			assertEquals(List.of("a", "A", "b", "B", marker),
					rows.stream().map(r -> r.getValues().get(0).getStringValue()).collect(Collectors.toList()));
			assertTrue(rows.stream().allMatch(r -> r.getValues().get(1).getBooleanValue()));
		}
		List<java.nio.file.Path> files = files(TestServer.DIR.resolve("scratch"));
		// The query must have left collation store files in the scratch directory; without them
		// the byte checks below would pass trivially.
		assertTrue(files.stream().anyMatch(p -> p.toString().contains("collSortKeyStores")), files.toString());
		// MapDB stores each char of a string like these as one byte with the top bit set
		StringBuilder packed = new StringBuilder();
		// Each char c becomes c | 0x80, so 'z' (0x7A) becomes 0xFA.
		marker.chars().forEach(c -> packed.append((char) (c | 0x80)));
		for (java.nio.file.Path file : files) {
			try {
				// ISO-8859-1 maps each byte to one char of the same value, so both the plain and
				// the packed forms can be searched in the decoded text.
				String content = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
				assertFalse(content.contains(marker) || content.contains(packed), file.toString());
			} catch (NoSuchFileException gone) {
				// Spark removed a shuffle file meanwhile
			}
		}
	}
}
