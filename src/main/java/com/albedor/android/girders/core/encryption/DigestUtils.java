/*
 * Computes SHA-1, SHA-256 or MD5 hashes of a whole byte array in one call; each method builds its
 * own MessageDigest, so calls share no state.
 */
package com.albedor.android.girders.core.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

  private DigestUtils() {

  }

  /**
   * Returns a 20-byte hash; SHA-256 gives 32 bytes and MD5 gives 16.
   */
  public static byte[] sha1Digest(byte[] data) {
    MessageDigest mdSha1;
    try {
      mdSha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      // Wrapping the checked exception as unchecked means callers need no throws clause.
      throw new RuntimeException(e);
    }
    mdSha1.update(data);
    return mdSha1.digest();
}

  public static byte[] sha256Digest(byte[] data) {
    MessageDigest mdSha256;
    try {
      mdSha256 = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    mdSha256.update(data);
    return mdSha256.digest();
  }

  public static byte[] md5Digest(byte[] data) {
    MessageDigest mdMd5;
    try {
      mdMd5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    mdMd5.update(data);
    return mdMd5.digest();
  }
}
