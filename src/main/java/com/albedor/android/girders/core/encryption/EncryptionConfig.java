/*
 * Holds immutable settings for password-based encryption: the key algorithm, cipher
 * transformation, key factory name, derived key length, iteration count and salt length. The with
 * methods return a modified copy and leave the receiver unchanged, and getDefault builds the
 * AES-CBC preset.
 */
package com.albedor.android.girders.core.encryption;

public class EncryptionConfig {

  private static final String DEFAULT_ALGORITHM = "AES";
  private static final String DEFAULT_CIPHER = "AES/CBC/PKCS5Padding";
  private static final String DEFAULT_KEY_GENERATOR = "PBEWITHSHA256AND256BITAES-CBC-BC";
  /**
   * PBE iteration count; a higher value makes each key derivation slower.
   */
  private static final int DEFAULT_KEY_ITERATION_COUNT = 2048;
  /**
   * Passed to PBEKeySpec as the derived key length in bits.
   */
  private static final int DEFAULT_KEY_LENGTH = 256;
  /**
   * Salt length in bytes, passed to SecureRandom.getSeed when salted encryption runs.
   */
  private static final int DEFAULT_SALT_LENGTH = 64;

  private final String algorithm;
  private final String cipher;
  private final String keyGenerator;
  private final int keyLength;
  private final int keyIteratorCount;
  private final int saltLength;

  /**
   * No argument is validated here.
   */
  public EncryptionConfig(String algorithm, String cipher, String keyGenerator, int keyLength, int keyIteratorCount, int saltLength) {
    this.algorithm = algorithm;
    this.cipher = cipher;
    this.keyGenerator = keyGenerator;
    this.keyLength = keyLength;
    this.keyIteratorCount = keyIteratorCount;
    this.saltLength = saltLength;
  }

  /**
   * Copies every other field; the algorithm, iteration count and salt length have no with method,
   * so changing them needs the constructor.
   */
  public EncryptionConfig withCipher(String newCipher) {
    return new EncryptionConfig(this.algorithm, newCipher, this.keyGenerator, this.keyLength, this.keyIteratorCount, this.saltLength);
  }

  public EncryptionConfig withKeyGenerator(String newKeyGenerator) {
    return new EncryptionConfig(this.algorithm, this.cipher, newKeyGenerator, this.keyLength, this.keyIteratorCount, this.saltLength);
  }

  public EncryptionConfig withKeyLength(int newKeyLength) {
    return new EncryptionConfig(this.algorithm, this.cipher, this.keyGenerator, newKeyLength, this.keyIteratorCount, this.saltLength);
  }

  public static EncryptionConfig getDefault() {
    return new EncryptionConfig(DEFAULT_ALGORITHM,
        DEFAULT_CIPHER,
        DEFAULT_KEY_GENERATOR,
        DEFAULT_KEY_LENGTH,
        DEFAULT_KEY_ITERATION_COUNT,
        DEFAULT_SALT_LENGTH);
  }

  public String getAlgorithm() {
    return algorithm;
  }
  public String getCipher() {
    return cipher;
  }

  public String getKeyGenerator() {
    return keyGenerator;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public int getKeyIteratorCount() {
    return keyIteratorCount;
  }

  public int getSaltLength() {
    return saltLength;
  }
}
