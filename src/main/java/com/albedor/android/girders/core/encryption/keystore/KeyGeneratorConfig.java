/*
 * Carries three immutable settings for a key generator: the key algorithm name, the SecureRandom
 * algorithm name and the key size. No value is checked here.
 */
package com.albedor.android.girders.core.encryption.keystore;

/**
 * Settings of a {@link KeyGenerator}.
 */
public class KeyGeneratorConfig {

  private final String keyAlgorithm;
  private final String secureRandomAlgorithm;
  private final int keySize;

  public KeyGeneratorConfig(String keyAlgorithm, String secureRandomAlgorithm, int keySize) {
    this.keyAlgorithm = keyAlgorithm;
    this.secureRandomAlgorithm = secureRandomAlgorithm;
    this.keySize = keySize;
  }

  public String getKeyAlgorithm() {
    return keyAlgorithm;
  }

  public String getSecureRandomAlgorithm() {
    return secureRandomAlgorithm;
  }

  public int getKeySize() {
    return keySize;
  }
}
