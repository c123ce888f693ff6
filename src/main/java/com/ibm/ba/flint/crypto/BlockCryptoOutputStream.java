package com.ibm.ba.flint.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encrypts a stream in blocks of up to {@value #BLOCK_SIZE} plain bytes. Each block is encrypted
 * on its own and written as a 4-byte big-endian ciphertext length followed by the ciphertext.
 * {@link #flush()} writes out a partial block; {@link #close()} writes the last block and closes
 * the underlying stream. An empty stream writes nothing. {@link BlockCryptoInputStream} reads it
 * back.
 */
public class BlockCryptoOutputStream extends FilterOutputStream {

  static final int BLOCK_SIZE = 64 * 1024;

  private final ICryptoProvider cryptoProvider;
  private final byte[] block = new byte[BLOCK_SIZE];
  private int count;

  public BlockCryptoOutputStream(OutputStream out, ICryptoProvider cryptoProvider) {
    super(out);
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public void write(int b) throws IOException {
    block[count++] = (byte) b;
    if (count == BLOCK_SIZE) {
      writeBlock();
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = Math.min(len, BLOCK_SIZE - count);
      System.arraycopy(b, off, block, count, n);
      count += n;
      off += n;
      len -= n;
      if (count == BLOCK_SIZE) {
        writeBlock();
      }
    }
  }

  @Override
  public void flush() throws IOException {
    writeBlock();
    out.flush();
  }

  private void writeBlock() throws IOException {
    if (0 == count) {
      return;
    }
    byte[] cipherText = cryptoProvider.encryptBytes(count == BLOCK_SIZE ? block : Arrays.copyOf(block, count));
    count = 0;
    out.write(ByteBuffer.allocate(4).putInt(cipherText.length).array());
    out.write(cipherText);
  }
}
