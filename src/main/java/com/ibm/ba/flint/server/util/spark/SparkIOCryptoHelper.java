package com.ibm.ba.flint.server.util.spark;

import com.ibm.ba.flint.FlintRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.crypto.cipher.CryptoCipher;
import org.apache.commons.crypto.cipher.CryptoCipherFactory;
import org.apache.commons.crypto.random.CryptoRandom;
import org.apache.commons.crypto.random.CryptoRandomFactory;
import org.apache.commons.crypto.stream.CryptoInputStream;
import org.apache.commons.crypto.stream.CryptoOutputStream;
import org.apache.spark.SparkConf;
import org.apache.spark.internal.config.package$;
import org.apache.spark.security.CryptoStreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support for working with Spark IO crypto.
 * <p>
 * This class is thread-safe.
 */
public class SparkIOCryptoHelper {

  private static final String KEY_ALGORITHM = "AES";

  private static final Logger LOGGER =
      LoggerFactory.getLogger(SparkIOCryptoHelper.class);

  private static void initCipher(CryptoCipher cipher, int mode, byte[] key,
      byte[] iv) throws GeneralSecurityException {
    cipher.init(mode, toSecretKeySpec(key), toIvParameterSpec(iv));
  }

  private static Properties toCryptoConf(SparkConf sparkConf) {
    Objects.requireNonNull(sparkConf);
    return CryptoStreamUtils.toCryptoConf(sparkConf);
  }

  private static String getCipherTransformation(SparkConf sparkConf) {
    Objects.requireNonNull(sparkConf);
    return sparkConf.get(package$.MODULE$.IO_CRYPTO_CIPHER_TRANSFORMATION());
  }

  private static SecretKeySpec toSecretKeySpec(byte[] key) {
    Objects.requireNonNull(key);
    return new SecretKeySpec(key, KEY_ALGORITHM);
  }

  private static IvParameterSpec toIvParameterSpec(byte[] iv) {
    Objects.requireNonNull(iv);
    return new IvParameterSpec(iv);
  }

  private final SparkConf sparkConf;
  private final Properties cryptoConf;
  private final String cipherTransformation;
  private final CryptoRandom cryptoRandom;

  private final ConcurrentLinkedQueue<CryptoCipher> cipherPool =
      new ConcurrentLinkedQueue<>();

  /**
   * Constructs a new {@code SparkIOCryptoHelper} instance.
   * 
   * @param sparkConf
   *          the Spark config, not {@code null}
   */
  public SparkIOCryptoHelper(SparkConf sparkConf) {
    Objects.requireNonNull(sparkConf);
    this.sparkConf = sparkConf;
    this.cryptoConf = toCryptoConf(sparkConf);
    this.cipherTransformation = getCipherTransformation(sparkConf);
    try {
      this.cryptoRandom = CryptoRandomFactory.getCryptoRandom(cryptoConf);
    } catch (GeneralSecurityException ex) {
      throw new FlintRuntimeException("Failed to create CryptoRandom", ex);
    }
  }

  /**
   * Cleans up any remaining resources.
   */
  public void dispose() {
    try {
      cryptoRandom.close();
    } catch (Exception ex) {
      LOGGER.error("Failed to close CryptoRandom", ex);
    }
    cipherPool.forEach(cipher -> {
      try {
        cipher.close();
      } catch (Exception ex) {
        LOGGER.error("Failed to close CryptoCipher", ex);
      }
    });
    cipherPool.clear();
  }

  /**
   * Returns whether IO encryption is enabled in the Spark config.
   * 
   * @return {@code true} if IO encryption is enabled, {@code false} if not
   */
  public boolean isIOEncryptionEnabled() {
    return Boolean.TRUE
        .equals(sparkConf.get(package$.MODULE$.IO_ENCRYPTION_ENABLED()));
  }

  /**
   * Generates a new key.
   * 
   * @return the generated key
   */
  public byte[] generateKey() {
    Instant start = Instant.now();
    try {
      return CryptoStreamUtils.createKey(sparkConf);
    } finally {
      Duration dur = Duration.between(start, Instant.now());
      LOGGER.trace("Time to generate key: {} ms", dur.toMillis());
    }
  }

  /**
   * Generates a new IV.
   * 
   * @return the generated IV
   */
  public byte[] generateIV() {
    Instant start = Instant.now();
    try {
      byte[] iv = new byte[CryptoStreamUtils.IV_LENGTH_IN_BYTES()];
      cryptoRandom.nextBytes(iv);
      return iv;
    } finally {
      Duration dur = Duration.between(start, Instant.now());
      LOGGER.trace("Time to generate IV: {} ms", dur.toMillis());
    }
  }

  /**
   * Borrows a {@code CryptoCipher} configured for encryption with the specified
   * key and IV from the pool.
   * 
   * @param key
   *          the encryption key, not {@code null}
   * @param iv
   *          the IV, not {@code null}
   * 
   * @return the {@code CryptoCipher}
   * 
   * @throws GeneralSecurityException
   *           if there was an error
   */
  public CryptoCipher borrowEncryptingCipher(byte[] key, byte[] iv)
      throws GeneralSecurityException {
    return borrowCipher(Cipher.ENCRYPT_MODE, key, iv);
  }

  /**
   * Borrows a {@code CryptoCipher} configured for decryption with the specified
   * key and IV from the pool.
   * 
   * @param key
   *          the decryption key, not {@code null}
   * @param iv
   *          the IV, not {@code null}
   * 
   * @return the {@code CryptoCipher}
   * 
   * @throws GeneralSecurityException
   *           if there was an error
   */
  public CryptoCipher borrowDecryptingCipher(byte[] key, byte[] iv)
      throws GeneralSecurityException {
    return borrowCipher(Cipher.DECRYPT_MODE, key, iv);
  }

  /**
   * Releases the {@code CryptoCipher} instance back to the pool.
   * 
   * @param cipher
   *          the {@code CryptoCipher}, not {@code null}
   */
  public void releaseCipher(CryptoCipher cipher) {
    Objects.requireNonNull(cipher, "cipher must not be null");
    cipherPool.offer(cipher);
  }

  /**
   * Constructs an {@code InputStream} for decrypting data read from the
   * specified {@code InputStream}.
   * 
   * @param in
   *          the source {@code InputStream}
   * @param key
   *          the decryption key
   * @param iv
   *          the IV
   * 
   * @return the decrypting {@code InputStream}
   * 
   * @throws IOException
   *           if there was an error
   */
  public InputStream createDecryptingInputStream(InputStream in, byte[] key,
      byte[] iv) throws IOException {
    return new CryptoInputStream(cipherTransformation, cryptoConf, in,
        toSecretKeySpec(key), toIvParameterSpec(iv));
  }

  /**
   * Constructs an {@code OutputStream} for encrypting data written to the
   * specified {@code OutputStream}.
   * 
   * @param out
   *          the destination {@code OutputStream}
   * @param key
   *          the encryption key
   * @param iv
   *          the IV
   * 
   * @return the encrypting {@code OutputStream}
   * 
   * @throws IOException
   *           if there was an error
   */
  public OutputStream createEncryptingOutputStream(OutputStream out, byte[] key,
      byte[] iv) throws IOException {
    return new CryptoOutputStream(cipherTransformation, cryptoConf, out,
        toSecretKeySpec(key), toIvParameterSpec(iv));
  }

  private CryptoCipher borrowCipher(int mode, byte[] key, byte[] iv)
      throws GeneralSecurityException {
    CryptoCipher cipher = cipherPool.poll();
    if (null != cipher) {
      initCipher(cipher, mode, key, iv);
    } else {
      cipher = createCipher(mode, key, iv);
    }
    return cipher;
  }

  private CryptoCipher createCipher(int mode, byte[] key, byte[] iv)
      throws GeneralSecurityException {
    CryptoCipher cipher =
        CryptoCipherFactory.getCryptoCipher(cipherTransformation, cryptoConf);
    cipher.init(mode, toSecretKeySpec(key), toIvParameterSpec(iv));
    return cipher;
  }
}
