package com.albedor.android.girders.core.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

  private DigestUtils() {

  }

  public static byte[] sha1Digest(byte[] data) {
    MessageDigest mdSha1;
    try {
      mdSha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    mdSha1.update(data);
    byte[] sha1hash = mdSha1.digest();
    return sha1hash;
}

  public static byte[] sha256Digest(byte[] data) {
    MessageDigest mdSha256;
    try {
      mdSha256 = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    mdSha256.update(data);
    byte[] sha256hash = mdSha256.digest();
    return sha256hash;
  }

  public static byte[] md5Digest(byte[] data) {
    MessageDigest mdMd5;
    try {
      mdMd5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    mdMd5.update(data);
    byte[] md5hash = mdMd5.digest();
    return md5hash;
  }
}
