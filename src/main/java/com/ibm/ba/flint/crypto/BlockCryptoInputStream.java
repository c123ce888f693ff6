package com.ibm.ba.flint.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and decrypts a stream written by {@link BlockCryptoOutputStream}, one block at a time.
 */
public class BlockCryptoInputStream extends InputStream {

  private final DataInputStream in;
  private final ICryptoProvider cryptoProvider;
  private byte[] block = new byte[0];
  private int pos;

  public BlockCryptoInputStream(InputStream in, ICryptoProvider cryptoProvider) {
    this.in = new DataInputStream(in);
    this.cryptoProvider = cryptoProvider;
  }

  /**
   * Decrypts blocks until one has unread bytes.
   *
   * @return false at the end of the stream
   */
  private boolean fill() throws IOException {
    while (pos == block.length) {
      int b = in.read();
      if (b < 0) {
        return false;
      }
      // The rest of the 4-byte length, then the ciphertext; an end inside a block is an EOFException.
      byte[] cipherText = new byte[b << 24 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte()];
      in.readFully(cipherText);
      block = cryptoProvider.decryptBytes(cipherText);
      pos = 0;
    }
    return true;
  }

  @Override
  public int read() throws IOException {
    return fill() ? block[pos++] & 0xFF : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (0 == len) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, block.length - pos);
    System.arraycopy(block, pos, b, off, n);
    pos += n;
    return n;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
