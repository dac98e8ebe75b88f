package com.albedor.android.girders.core.encryption.keystore;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * A new generator and SecureRandom are built on every call, so no random state carries over
 * between key pairs.
 */
public class KeyGenerator {

  private KeyGeneratorConfig config;

  /**
   * Creates a new instance of a key generator.
   *
   * @param config the desired config for the key generator
   */
  public KeyGenerator(KeyGeneratorConfig config) {
    this.config = config;
  }

  /**
   * Generates a new pair of keys (private and public).
   *
   * @return the generated pair of keys
   * @throws KeyException
   */
  public KeyPair generateKeyPair() throws KeyException {
    try {
      KeyPairGenerator keyGen = KeyPairGenerator.getInstance(config.getKeyAlgorithm());
      SecureRandom random = SecureRandom.getInstance(config.getSecureRandomAlgorithm());
      keyGen.initialize(config.getKeySize(), random);
      return keyGen.generateKeyPair();
    } catch (Exception e) {
      throw new KeyException("Error generating new key pair", e);
    }
  }
}
