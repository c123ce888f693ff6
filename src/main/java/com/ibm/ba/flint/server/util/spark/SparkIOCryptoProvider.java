/*
 * Encrypts and decrypts byte arrays and ByteBuffers with one fixed key and IV. Each call borrows a
 * cipher set to that key and IV from the shared SparkIOCryptoHelper and hands it back in a finally
 * block. Heap data is copied into direct buffers taken from a per-thread pool before the cipher
 * runs, and those temporary buffers go back to the pool afterward. Caller buffers that are already
 * direct are passed to the cipher unchanged.
 */
package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.io.buf.ByteBufferAllocator;
import com.ibm.ba.flint.io.buf.ByteBufferPool;
import com.ibm.ba.flint.io.buf.FixedSizeByteBufferPool;
import com.ibm.ba.flint.io.buf.ThreadLocalByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Objects;

import org.apache.commons.crypto.cipher.CryptoCipher;

/**
 * Provides Spark IO crypto support.
 */
public class SparkIOCryptoProvider implements ICryptoProvider {

  private static final long serialVersionUID = 1L;
  /**
   * Each thread gets its own FixedSizeByteBufferPool built from the supplier, so borrowing and
   * releasing temporary direct buffers needs no sharing across threads.
   */
  private static final ThreadLocalByteBufferPool BUFFER_POOL =
      new ThreadLocalByteBufferPool(() -> new FixedSizeByteBufferPool(
          8, ByteBufferAllocator.DIRECT,
          ByteBufferPool.SelectionPolicy.BEST_FIT, 1024));

  /**
   * The output buffer is sized to the input length, so this path relies on the transformation
   * writing no more bytes than it reads. For a 100-byte input, put leaves the position at 100 and
   * flip resets it to 0 with limit 100, so the cipher reads all 100 bytes.
   */
  private static byte[] doCipher(CryptoCipher cipher, byte[] input)
      throws GeneralSecurityException {
    ByteBuffer inputBuf = null;
    ByteBuffer outputBuf = null;

    try {
      inputBuf = borrowDirectBuffer(input.length);
      inputBuf.put(input);
      inputBuf.flip();

      outputBuf = borrowDirectBuffer(input.length);
      int outputLen = doCipherDirect(cipher, inputBuf, outputBuf);

      byte[] output = new byte[outputLen];
      outputBuf.flip();
      outputBuf.get(output);
      return output;
    } finally {
      // A buffer is still null if its borrow threw, so only buffers that were actually taken are
      // returned.
      if (null != inputBuf) {
        releaseDirectBuffer(inputBuf);
      }
      if (null != outputBuf) {
        releaseDirectBuffer(outputBuf);
      }
    }
  }

  /**
   * Heap buffers are swapped for direct copies before the cipher runs. The caller's inputBuf is
   * consumed either way, and outputBuf receives the result at its current position.
   */
  private static void doCipher(CryptoCipher cipher, ByteBuffer inputBuf,
      ByteBuffer outputBuf) throws GeneralSecurityException {
    ByteBuffer directInputBuf = null;
    ByteBuffer directOutputBuf = null;
    try {
      directInputBuf = asDirectBuffer(inputBuf, /* isForInput= */ true);
      directOutputBuf = asDirectBuffer(outputBuf, /* isForInput= */ false);
      doCipherDirect(cipher, directInputBuf, directOutputBuf);

      // The copy is needed only when the cipher wrote into a temporary buffer. Flip turns the
      // bytes just written into the readable range before they go into the caller's buffer.
      if (directOutputBuf != outputBuf) {
        directOutputBuf.flip();
        outputBuf.put(directOutputBuf);
      }
    } finally {
      // Only temporary buffers go back to the pool; a direct buffer owned by the caller is never
      // released here.
      if (null != directInputBuf && directInputBuf != inputBuf) {
        releaseDirectBuffer(directInputBuf);
      }
      if (null != directOutputBuf && directOutputBuf != outputBuf) {
        releaseDirectBuffer(directOutputBuf);
      }
    }
  }

  /**
   * doFinal writes out whatever update held back, so the sum is the total number of bytes written
   * to outputBuf.
   */
  private static int doCipherDirect(CryptoCipher cipher, ByteBuffer inputBuf,
      ByteBuffer outputBuf) throws GeneralSecurityException {
    int outputLen = 0;
    outputLen += cipher.update(inputBuf, outputBuf);
    outputLen += cipher.doFinal(inputBuf, outputBuf);
    return outputLen;
  }

  private static ByteBuffer borrowDirectBuffer(int capacity) {
    return BUFFER_POOL.allocate(capacity);
  }

  private static ByteBuffer asDirectBuffer(ByteBuffer buf,
      boolean isForInput) {
    if (buf.isDirect()) {
      return buf;
    }

    // The temporary buffer's capacity is the remaining byte count, which for output is the free
    // space the caller left in outputBuf.
    ByteBuffer directBuf = borrowDirectBuffer(buf.remaining());

    // For input, the copy moves the source to its limit and flip prepares the copy for reading. An
    // output buffer is left empty for the cipher to fill.
    if (isForInput) {
      directBuf.put(buf);
      directBuf.flip();
    }

    return directBuf;
  }

  private static void releaseDirectBuffer(ByteBuffer buf) {
    BUFFER_POOL.release(buf);
  }

  /**
   * The helper is transient, so it is not written when this provider is serialized; the key and IV
   * are.
   */
  private final transient SparkIOCryptoHelper cryptoHelper;
  private final byte[] key;
  private final byte[] iv;

  /**
   * Constructs a new {@code SparkIOCryptoProvider} instance.
   * 
   * @param cryptoHelper
   *          the {@code SparkIOCryptoHelper}, not {@code null}
   * @param key
   *          the encryption key
   * @param iv
   *          the IV
   */
  public SparkIOCryptoProvider(SparkIOCryptoHelper cryptoHelper,
      byte[] key, byte[] iv) {
    Objects.requireNonNull(cryptoHelper);
    Objects.requireNonNull(key);
    Objects.requireNonNull(iv);
    this.cryptoHelper = cryptoHelper;
    this.key = key;
    this.iv = iv;
  }

  /**
   * The cipher is returned to the pool even when the operation fails, and security failures are
   * rethrown as IOException.
   */
  @Override
  public byte[] encryptBytes(byte[] input) throws IOException {
    Objects.requireNonNull(input);
    try {
      CryptoCipher cipher = cryptoHelper.borrowEncryptingCipher(key, iv);
      try {
        return doCipher(cipher, input);
      } finally {
        cryptoHelper.releaseCipher(cipher);
      }
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public byte[] decryptBytes(byte[] input) throws IOException {
    Objects.requireNonNull(input);
    try {
      CryptoCipher cipher = cryptoHelper.borrowDecryptingCipher(key, iv);
      try {
        return doCipher(cipher, input);
      } finally {
        cryptoHelper.releaseCipher(cipher);
      }
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void encryptBytes(ByteBuffer inputBuf, ByteBuffer outputBuf)
      throws IOException {
    Objects.requireNonNull(inputBuf);
    Objects.requireNonNull(outputBuf);
    try {
      CryptoCipher cipher = cryptoHelper.borrowEncryptingCipher(key, iv);
      try {
        doCipher(cipher, inputBuf, outputBuf);
      } finally {
        cryptoHelper.releaseCipher(cipher);
      }
    } catch (GeneralSecurityException ex) {
      throw new IOException("Encryption error", ex);
    }
  }

  @Override
  public void decryptBytes(ByteBuffer inputBuf, ByteBuffer outputBuf)
      throws IOException {
    Objects.requireNonNull(inputBuf);
    Objects.requireNonNull(outputBuf);
    try {
      CryptoCipher cipher = cryptoHelper.borrowDecryptingCipher(key, iv);
      try {
        doCipher(cipher, inputBuf, outputBuf);
      } finally {
        cryptoHelper.releaseCipher(cipher);
      }
    } catch (GeneralSecurityException ex) {
      throw new IOException("Encryption error", ex);
    }
  }
}
