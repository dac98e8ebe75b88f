package com.albedor.android.girders.security.integrity_check;

import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionConfig;

/**
 * This class contains configuration info for {@link IntegrityCheck}.
 * 
 * The whole class is immutable; the default values are defined in the default method {@link IntegrityCheckConfig#getDefault()}. 
 */
public class IntegrityCheckConfig {

  private final Encryption encryption;
  private final boolean useSalt;
  /**
   * Length in bits. IntegrityCheck uses length / 8 bytes of key material, so 256 gives 32 bytes,
   * and any bits beyond a multiple of 8 are dropped.
   */
  private final int encryptionKeyLength;

  private static final int DEFAULT_KEY_LENGTH = 256;

  /**
   * Normal constructor of this class. This constructor is discouraged; use {@link IntegrityCheckConfig#getDefault()}
   * for sensible default values.
   * 
   * @param encryption the encryption of the list data. Also determines the algorithm of
   * encryption.
   * @param encryptionKeyLength the key length of the encryption algorithm.
   * @param useSalt whether to use salt for the encryption.
   */
  public IntegrityCheckConfig(Encryption encryption, int encryptionKeyLength, boolean useSalt) {
    this.encryptionKeyLength = encryptionKeyLength;
    this.useSalt = useSalt;
    this.encryption = encryption;
  }

  /**
   * Creates a new instance of this class with the specified key length
   * 
   * @param newEncryptionKeyLength the new key length
   * 
   * @return the new instance
   */
  public IntegrityCheckConfig withEncryptionKeyLength(int newEncryptionKeyLength) {
    // The copy shares the same Encryption instance. Only this field changes; the key length
    // configured inside the Encryption stays as it was.
    return new IntegrityCheckConfig(encryption, newEncryptionKeyLength, useSalt);
  }

  /**
   * Creates a new instance of this class with a new encryption
   * 
   * @param newEncryption the new encryption
   * 
   * @return the new instance
   */
  public IntegrityCheckConfig withEncryption(Encryption newEncryption) {
    return new IntegrityCheckConfig(newEncryption, encryptionKeyLength, useSalt);
  }

  /**
   * Creates a new instance of this class, choosing whether to use salt
   * 
   * @param newUseSalt the new salt
   * 
   * @return the new instance
   */
  public IntegrityCheckConfig withUseSalt(boolean newUseSalt) {
    return new IntegrityCheckConfig(encryption, encryptionKeyLength, newUseSalt);
  }

  /**
   * Default configuration values, which should be applied in most cases<br>
   * <br>
   * Default values:
   * <ul>
   * <li>encryption key length: 256 (bits); note that this can be changed</li>
   * <li>encryption: not null</li>
   * <li>use salt: yes</li>
   * </ul>
   * 
   * @return the default configuration
   */
  public static IntegrityCheckConfig getDefault() {
    // The key length is set both on the Encryption and on this config. Keeping the two equal keeps
    // the derived key size matched to the cipher.
    return new IntegrityCheckConfig(
        new Encryption(EncryptionConfig.getDefault().withKeyLength(DEFAULT_KEY_LENGTH)),
        DEFAULT_KEY_LENGTH, true);
  }

  /**
   * Returns the key length used for encryption
   * 
   * @return the key length
   */
  public int getEncryptionKeyLength() {
    return encryptionKeyLength;
  }

  /**
   * Returns the encryption used to encrypt list data in this class
   * 
   * @return the encryption
   */
  public Encryption getEncryption() {
    return encryption;
  }

  /**
   * Returns whether salt is used or not
   * 
   * @return a boolean, indicating if salt is used.
   */
  public boolean isUseSalt() {
    return useSalt;
  }

}
