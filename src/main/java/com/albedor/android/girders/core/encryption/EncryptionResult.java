package com.albedor.android.girders.core.encryption;

/**
 * Encrypted data together with the salt and initialization vector needed to decrypt it.
 */
public class EncryptionResult {

  private final byte[] encryptedData;
  private final EncryptionSalt salt;

  /**
   * Keeps the array as given, not a copy; changing it afterwards changes this result.
   */
  public EncryptionResult(byte[] encryptedData, EncryptionSalt salt) {
    this.encryptedData = encryptedData;
    this.salt = salt;
  }

  public byte[] getEncryptedData() {
    return encryptedData;
  }

  public EncryptionSalt getSalt() {
    return salt;
  }
}
