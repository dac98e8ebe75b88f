/*
 * Holds the two byte arrays a salted decryption needs; the constructor stores and the getters
 * return the very arrays passed in, without copying them.
 */
package com.albedor.android.girders.core.encryption;

/**
 * The salt and initialization vector of a salted encryption.
 */
public class EncryptionSalt {

  private final byte[] salt;
  private final byte[] initializationVector;

  public EncryptionSalt(byte[] salt, byte[] initializationVector) {
    this.salt = salt;
    this.initializationVector = initializationVector;
  }

  public byte[] getSalt() {
    return salt;
  }

  public byte[] getInitializationVector() {
    return initializationVector;
  }
}
