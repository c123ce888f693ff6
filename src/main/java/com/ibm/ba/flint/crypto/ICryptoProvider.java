package com.ibm.ba.flint.crypto;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Encrypts and decrypts whole messages. Each call handles one message on its own. The output
 * length may differ from the input length, so callers must frame it.
 */
public interface ICryptoProvider extends Serializable {

  byte[] encryptBytes(byte[] input) throws IOException;

  byte[] decryptBytes(byte[] input) throws IOException;

  /**
   * Encrypts the remaining bytes of {@code input} into {@code output} at its position; both
   * positions advance.
   */
  void encryptBytes(ByteBuffer input, ByteBuffer output) throws IOException;

  /**
   * Decrypts the remaining bytes of {@code input} into {@code output} at its position; both
   * positions advance.
   */
  void decryptBytes(ByteBuffer input, ByteBuffer output) throws IOException;
}
