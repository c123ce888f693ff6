// A small stand-in written for this project for the encrypted Hadoop file system library that
// CompensatingEncryptedFileSystem wraps; it is not that library. It holds only what the project needs.
package com.palantir.crypto2.hadoop;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;
import org.apache.hadoop.fs.FutureDataInputStreamBuilder;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.impl.OpenFileParameters;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * File system for the scheme {@code e<backing scheme>} (for example {@code efile}, registered with
 * {@code fs.efile.impl}) that stores file contents encrypted on the backing file system.
 * <p>
 * Each file gets a fresh AES key, wrapped with the RSA public key {@code fs.efs.key.public} and kept
 * beside it in {@code <file>.keymaterial}; reading unwraps it with {@code fs.efs.key.private}. The
 * cipher ({@code fs.efs.cipher}) must be a counter mode, so that the stored length is the plain length
 * and reads can seek. Layers: this &rarr; {@link EncryptedFileSystem} &rarr;
 * {@link PathConvertingFileSystem} &rarr; the backing file system.
 */
public class StandaloneEncryptedFileSystem extends FilterFileSystem {
	
	static final String KEY_MATERIAL_EXTENSION = ".keymaterial";
	
	
	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		String cipher = conf.get("fs.efs.cipher", conf.get("fs.cipher", "AES/CTR/NoPadding"));
		if (! cipher.contains("/CTR/")) {
			throw new IOException("Unsupported cipher " + cipher + ", only counter mode (such as AES/CTR/NoPadding) is supported");
		}
		String authority = name.getAuthority() == null ? "" : name.getAuthority();
		URI uri = URI.create(name.getScheme() + "://" + authority + "/");
		FileSystem backing = FileSystem.newInstance(URI.create(name.getScheme().substring(1) + "://" + authority + "/"), conf);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(conf.get("fs.efs.key.algorithm", "RSA"));
			String publicKey = Objects.requireNonNull(conf.get("fs.efs.key.public"), "fs.efs.key.public");
			String privateKey = conf.get("fs.efs.key.private");
			fs = new EncryptedFileSystem(new PathConvertingFileSystem(backing, uri), cipher, keyFactory.getAlgorithm(),
					keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))),
					privateKey == null ? null : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the keys of " + uri, e);
		}
	}
	
	
	/** Encrypts file contents; each file's key sits in {@code <file>.keymaterial} beside it. */
	static class EncryptedFileSystem extends FilterFileSystem {
		
		private final SecureRandom random = new SecureRandom();
		private final String cipher;
		private final String keyAlgorithm;
		private final PublicKey publicKey;
		private final PrivateKey privateKey;
		
		EncryptedFileSystem(FileSystem fs, String cipher, String keyAlgorithm, PublicKey publicKey, PrivateKey privateKey) {
			super(fs);
			this.cipher = cipher;
			this.keyAlgorithm = keyAlgorithm;
			this.publicKey = publicKey;
			this.privateKey = privateKey;
		}
		
		
		private static Path keyPath(Path f) {
			return f.suffix(KEY_MATERIAL_EXTENSION);
		}
		
		
		/** A cipher positioned at byte {@code pos} of the file: the counter is the IV plus the block number. */
		Cipher cipherAt(int mode, SecretKey key, byte[] iv, long pos) throws IOException {
			try {
				Cipher c = Cipher.getInstance(cipher);
				int blockSize = c.getBlockSize();
				byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(pos / blockSize)).toByteArray();
				byte[] block = new byte[iv.length];
				int n = Math.min(counter.length, block.length);
				System.arraycopy(counter, counter.length - n, block, block.length - n, n);
				c.init(mode, key, new IvParameterSpec(block));
				c.update(new byte[(int) (pos % blockSize)]);
				return c;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		
		
		@Override
		public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
				short replication, long blockSize, Progressable progress) throws IOException {
			FSDataOutputStream out = fs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
			try (FSDataOutputStream keyOut = fs.create(keyPath(f), permission, true, bufferSize, replication, blockSize, progress)) {
				KeyGenerator keyGenerator = KeyGenerator.getInstance(cipher.substring(0, cipher.indexOf('/')));
				SecretKey key = keyGenerator.generateKey();
				byte[] iv = new byte[Cipher.getInstance(cipher).getBlockSize()];
				random.nextBytes(iv);
				Cipher wrapper = Cipher.getInstance(keyAlgorithm);
				wrapper.init(Cipher.WRAP_MODE, publicKey);
				byte[] wrapped = wrapper.wrap(key);
				keyOut.writeInt(wrapped.length);
				keyOut.write(wrapped);
				keyOut.writeInt(iv.length);
				keyOut.write(iv);
				return new FSDataOutputStream(new CipherOutputStream(out, cipherAt(Cipher.ENCRYPT_MODE, key, iv, 0)), statistics);
			} catch (GeneralSecurityException e) {
				out.close();
				throw new IOException("Cannot encrypt " + f, e);
			}
		}
		
		
		@Override
		public FSDataInputStream open(Path f, int bufferSize) throws IOException {
			SecretKey key;
			byte[] iv;
			try (DataInputStream keyIn = fs.open(keyPath(f))) {
				byte[] wrapped = new byte[keyIn.readInt()];
				keyIn.readFully(wrapped);
				iv = new byte[keyIn.readInt()];
				keyIn.readFully(iv);
				Cipher unwrapper = Cipher.getInstance(keyAlgorithm);
				unwrapper.init(Cipher.UNWRAP_MODE, privateKey);
				key = (SecretKey) unwrapper.unwrap(wrapped, cipher.substring(0, cipher.indexOf('/')), Cipher.SECRET_KEY);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot decrypt " + f, e);
			}
			return new FSDataInputStream(new DecryptingInputStream(fs.open(f, bufferSize), key, iv));
		}
		
		
		@Override
		public FutureDataInputStreamBuilder openFile(Path path) throws IOException {
			return createDataInputStreamBuilder(this, path);
		}
		
		
		@Override
		protected CompletableFuture<FSDataInputStream> openFileWithOptions(Path path, OpenFileParameters parameters) throws IOException {
			return CompletableFuture.completedFuture(open(path, parameters.getBufferSize()));
		}
		
		
		/** Renames a file and its key material; directories are renamed below this layer. */
		@Override
		public boolean rename(Path src, Path dst) throws IOException {
			if (fs.isDirectory(dst)) {
				dst = new Path(dst, src.getName());
			}
			return fs.rename(src, dst) && fs.rename(keyPath(src), keyPath(dst));
		}
		
		
		@Override
		public boolean delete(Path f, boolean recursive) throws IOException {
			boolean file = fs.isFile(f);
			boolean deleted = fs.delete(f, recursive);
			if (deleted && file) {
				fs.delete(keyPath(f), false);
			}
			return deleted;
		}
		
		
		@Override
		public FileStatus[] listStatus(Path f) throws IOException {
			return Arrays.stream(fs.listStatus(f))
					.filter(s -> ! s.getPath().getName().endsWith(KEY_MATERIAL_EXTENSION))
					.toArray(FileStatus[]::new);
		}
		
		
		/** Decrypts as it reads; a seek restarts the cipher at the counter of the new position. */
		private class DecryptingInputStream extends FSInputStream {
			
			private final FSDataInputStream in;
			private final SecretKey key;
			private final byte[] iv;
			private Cipher decryptor;
			
			DecryptingInputStream(FSDataInputStream in, SecretKey key, byte[] iv) throws IOException {
				this.in = in;
				this.key = key;
				this.iv = iv;
				this.decryptor = cipherAt(Cipher.DECRYPT_MODE, key, iv, 0);
			}
			
			@Override
			public void seek(long pos) throws IOException {
				in.seek(pos);
				decryptor = cipherAt(Cipher.DECRYPT_MODE, key, iv, pos);
			}
			
			@Override
			public long getPos() throws IOException {
				return in.getPos();
			}
			
			@Override
			public boolean seekToNewSource(long targetPos) {
				return false;
			}
			
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
			}
			
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n > 0) {
					try {
						decryptor.update(b, off, n, b, off);
					} catch (ShortBufferException e) {
						throw new IOException(e);
					}
				}
				return n;
			}
			
			@Override
			public int available() throws IOException {
				return in.available();
			}
			
			@Override
			public void close() throws IOException {
				in.close();
			}
		}
	}
	
	
	/** Takes paths of the e-scheme, hands the backing file system its own scheme, and returns e-scheme paths. */
	static class PathConvertingFileSystem extends FilterFileSystem {
		
		private final URI uri;
		
		PathConvertingFileSystem(FileSystem fs, URI uri) {
			super(fs);
			this.uri = uri;
		}
		
		
		private Path toBacking(Path p) {
			URI u = p.toUri();
			return uri.getScheme().equals(u.getScheme()) ? new Path(fs.getUri().getScheme(), u.getAuthority(), u.getPath()) : p;
		}
		
		
		private Path toEncrypted(Path p) {
			URI u = p.toUri();
			return fs.getUri().getScheme().equals(u.getScheme()) ? new Path(uri.getScheme(), u.getAuthority(), u.getPath()) : p;
		}
		
		
		private FileStatus toEncrypted(FileStatus s) {
			s.setPath(toEncrypted(s.getPath()));
			return s;
		}
		
		
		@Override
		public URI getUri() {
			return uri;
		}
		
		@Override
		public Path makeQualified(Path path) {
			return path.makeQualified(uri, getWorkingDirectory());
		}
		
		@Override
		protected void checkPath(Path path) {
			super.checkPath(toBacking(path));
		}
		
		@Override
		public Path getWorkingDirectory() {
			return toEncrypted(fs.getWorkingDirectory());
		}
		
		@Override
		public void setWorkingDirectory(Path dir) {
			fs.setWorkingDirectory(toBacking(dir));
		}
		
		@Override
		public FileStatus getFileStatus(Path f) throws IOException {
			return toEncrypted(fs.getFileStatus(toBacking(f)));
		}
		
		@Override
		public FileStatus[] listStatus(Path f) throws IOException {
			FileStatus[] statuses = fs.listStatus(toBacking(f));
			for (FileStatus s : statuses) {
				toEncrypted(s);
			}
			return statuses;
		}
		
		@Override
		public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
			return fs.getFileBlockLocations(toBacking(file.getPath()), start, len);
		}
		
		@Override
		public FSDataInputStream open(Path f, int bufferSize) throws IOException {
			return fs.open(toBacking(f), bufferSize);
		}
		
		@Override
		public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
				short replication, long blockSize, Progressable progress) throws IOException {
			return fs.create(toBacking(f), permission, overwrite, bufferSize, replication, blockSize, progress);
		}
		
		@Override
		public boolean rename(Path src, Path dst) throws IOException {
			return fs.rename(toBacking(src), toBacking(dst));
		}
		
		@Override
		public boolean delete(Path f, boolean recursive) throws IOException {
			return fs.delete(toBacking(f), recursive);
		}
		
		@Override
		public boolean mkdirs(Path f, FsPermission permission) throws IOException {
			return fs.mkdirs(toBacking(f), permission);
		}
		
		@Override
		public boolean mkdirs(Path f) throws IOException {
			return fs.mkdirs(toBacking(f));
		}
	}
	
}
