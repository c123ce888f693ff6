/*
 * Checks the encrypted serialized result cache in separate server processes, each configured
 * through an application properties file that names the cache strategy and the provider class. The
 * nested provider implements ICryptoProvider with AES and builds a new Cipher for every call. One
 * test starts a server, runs one query three times through serialized-file and result-set calls,
 * and checks that the stored files cannot be read as plain Avro. The other starts two servers, one
 * with no provider and one with an unfit provider, and checks that both stop before serving.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.server.util.spark.SparkIOCryptoProvider;
import com.ibm.ba.flint.thrift.query.CachedResultInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Row;

/** J64: the encrypted serialized result cache, in child JVMs that name the provider class. */
class EncryptedResultCacheTest {

	/** AES with a fixed key; named by flint.result.cache.serialize.cryptoProvider. */
	public static class AesProvider implements ICryptoProvider {

		private static final long serialVersionUID = 1L;

		/**
		 * A new Cipher per call, since a Cipher instance keeps state between calls and is not
		 * meant to be shared across threads.
		 */
		private static Cipher cipher(int mode) throws GeneralSecurityException {
			// With PKCS5 padding the ciphertext is the input rounded up to the next multiple of
			// 16, always adding at least one byte: 20 bytes become 32, and 16 bytes also become
			// 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(new byte[16], "AES"));
			return cipher;
		}

		/**
		 * Checked security exceptions become IOException to fit the provider's method signatures.
		 */
		private static byte[] crypt(int mode, byte[] input) throws IOException {
			try {
				return cipher(mode).doFinal(input);
			} catch (GeneralSecurityException ex) {
				throw new IOException(ex);
			}
		}

		/**
		 * Reads the remaining bytes of input and writes at output's position. Output must have
		 * room for the padded result, or doFinal fails and the failure surfaces as IOException.
		 */
		private static void crypt(int mode, ByteBuffer input, ByteBuffer output) throws IOException {
			try {
				cipher(mode).doFinal(input, output);
			} catch (GeneralSecurityException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public byte[] encryptBytes(byte[] input) throws IOException {
			return crypt(Cipher.ENCRYPT_MODE, input);
		}

		@Override
		public byte[] decryptBytes(byte[] input) throws IOException {
			return crypt(Cipher.DECRYPT_MODE, input);
		}

		@Override
		public void encryptBytes(ByteBuffer input, ByteBuffer output) throws IOException {
			crypt(Cipher.ENCRYPT_MODE, input, output);
		}

		@Override
		public void decryptBytes(ByteBuffer input, ByteBuffer output) throws IOException {
			crypt(Cipher.DECRYPT_MODE, input, output);
		}
	}

	/**
	 * Writes the key=value lines as app.properties under dir. The server starts on a free port (-p
	 * 0), records the chosen port in a file and gets a result cache directory of its own, so
	 * processes from different tests share no files.
	 */
	private static FlintProcess start(Path dir, String... conf) throws Exception {
		Files.createDirectories(dir);
		Path appConf = Files.write(dir.resolve("app.properties"), String.join("\n", conf).getBytes(StandardCharsets.UTF_8));
		return FlintProcess.start(null, List.of(), "-p", "0", "--portFile", dir.resolve("port").toString(), "--disableSparkUI",
				"--resultCacheDir", dir.resolve("cache").toString(), "--appConf", appConf.toString());
	}

	@Test
	void j64_encryptedSerializedResultCache() throws Exception {
		Path dir = TestServer.DIR.resolve("j64");
		try (FlintProcess process = start(dir, "flint.result.cache.strategy=SERIALIZE",
				"flint.result.cache.serialize.encrypted=true",
				"flint.result.cache.serialize.cryptoProvider=" + AesProvider.class.getName())) {
			// Waits up to 180 s for the ready marker; the collected output is the failure message.
			assertTrue(process.await("<< Flint is ready to serve >>", 180), process.output());
			String sql = "SELECT id, 'row' || id AS name FROM range(3)";
			// The port comes from the file the server wrote for --portFile.
			try (TestClient client = new TestClient(Integer.parseInt(Files.readString(dir.resolve("port"))))) {
				SerializedResultInfo info = client.query().executeSqlToSerializedFile(sql, 60, null);
				assertTrue(info.isEncrypted());
				assertEquals(3, info.getNumRows());
				List<Path> parts;
				// The info path is a URI; its path part names the directory whose part- files hold
				// the result.
				try (Stream<Path> list = Files.list(Path.of(java.net.URI.create(info.getPath()).getPath()))) {
					parts = list.filter(p -> p.getFileName().toString().startsWith("part-")).collect(Collectors.toList());
				}
				assertFalse(parts.isEmpty());
				for (Path part : parts) {
					// Opening each part as an Avro data file must fail, so no part is stored as
					// plain Avro.
					assertThrows(IOException.class, () -> new DataFileReader<>(part.toFile(), new GenericDatumReader<>()).close());
				}

				// The repeat returns an equal info, served from the same cache entry.
				assertEquals(info, client.query().executeSqlToSerializedFile(sql, 60, null));
				// the same entry, read back through the provider
				List<Row> rows = client.query().executeSqlToResultSet(sql, 60, null).getRows();
				assertEquals(List.of("row0", "row1", "row2"),
						rows.stream().map(r -> r.getValues().get(1).getStringValue()).sorted().collect(Collectors.toList()));
				// One entry for all three calls, each counted as an access: two serialized-file
				// calls and one result-set call.
				List<CachedResultInfo> cached = client.query().getCachedResults();
				assertEquals(1, cached.size());
				assertEquals(3, cached.get(0).getAccessCount());
			}
		}
	}

	@Test
	void j64_startFailsWithoutAFitProvider() throws Exception {
		// Two servers start side by side in separate directories. One enables encryption with no
		// provider; the other names SparkIOCryptoProvider, which the server cannot construct here,
		// as the NoSuchMethodException in its output shows.
		try (FlintProcess missing = start(TestServer.DIR.resolve("j64-missing"), "flint.result.cache.serialize.encrypted=true");
				FlintProcess unfit = start(TestServer.DIR.resolve("j64-unfit"), "flint.result.cache.serialize.encrypted=true",
						"flint.result.cache.serialize.cryptoProvider=" + SparkIOCryptoProvider.class.getName())) {
			// L7: logged, exit 0
			assertEquals(0, missing.exitCode(180), missing.output());
			assertEquals(0, unfit.exitCode(180), unfit.output());
			for (FlintProcess process : List.of(missing, unfit)) {
				// Both fail during start with the same logged error and never print the ready
				// marker.
				assertTrue(process.output().contains("Unexpected exception"), process.output());
				assertFalse(process.output().contains("<< Flint is ready to serve >>"), process.output());
			}
			assertTrue(missing.output().contains("Missing mandatory configuration property: flint.result.cache.serialize.cryptoProvider"));
			assertTrue(unfit.output().contains("NoSuchMethodException"), unfit.output());
		}
	}
}
