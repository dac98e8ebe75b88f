/*
 * Calling apply picks its steps from SDK_INT: API 16 to 18 seed the native PRNG and then install
 * the provider, older versions only install the provider, and newer ones return at once. The
 * installed provider maps SecureRandom.SHA1PRNG to LinuxPrngSecureRandom, so SecureRandom
 * instances of that algorithm taken from it read straight from /dev/urandom. Every read and write
 * of the device file goes through the static read method or engineSetSeed, and both hold the same
 * lock.
 */
package com.albedor.android.girders.core.encryption;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak default SecureRandom of Android 4.3 and older: the OpenSSL PRNG is seeded
 * from /dev/urandom (API 16-18) and a /dev/urandom backed SecureRandom provider is installed with
 * the highest priority. Does nothing on API 19 and newer.
 */
public final class PRNGFixes {

  private static final int VERSION_CODE_JELLY_BEAN = 16;
  private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
  private static final File URANDOM_FILE = new File("/dev/urandom");

  private PRNGFixes() {
  }

  /**
   * Applies the fixes needed on this platform version.
   */
  public static void apply() {
    // For example, SDK_INT 19 returns here, 18 seeds and installs, and 15 only installs.
    if (Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
      return;
    }
    if (Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN) {
      seedOpenSsl();
    }
    installLinuxPrngProvider();
  }

  private static void seedOpenSsl() {
    try {
      Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
      // Mixes 1024 bytes read from /dev/urandom into the native pool, then has the pool load
      // another 1024 bytes from the file itself; any other count is treated as a failure.
      nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) LinuxPrngSecureRandom.read(1024));
      int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
          .invoke(null, URANDOM_FILE.getPath(), 1024L);
      if (bytesRead != 1024) {
        throw new IOException("Unexpected number of bytes read from /dev/urandom: " + bytesRead);
      }
    } catch (Exception e) {
      // Any failure, from the reflective class or method lookup to a short read, surfaces as an
      // unchecked SecurityException, so apply throws instead of returning normally.
      throw new SecurityException("Failed to seed OpenSSL PRNG", e);
    }
  }

  private static void installLinuxPrngProvider() {
    Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
    // Inserts only when a LinuxPrngProvider is not already first for SHA1PRNG, so a second call to
    // apply adds no second copy; position 1 is the highest priority.
    if (providers == null || providers.length == 0 || !(providers[0] instanceof LinuxPrngProvider)) {
      Security.insertProviderAt(new LinuxPrngProvider(), 1);
    }
  }

  private static final class LinuxPrngProvider extends Provider {

    private static final long serialVersionUID = 5140716853493315658L;

    LinuxPrngProvider() {
      super("LinuxPRNG", 1.0, "/dev/urandom based SecureRandom");
      // Registers LinuxPrngSecureRandom under the SHA1PRNG name, so that algorithm, when requested
      // from this provider, yields /dev/urandom output.
      put("SecureRandom.SHA1PRNG", LinuxPrngSecureRandom.class.getName());
      put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }
  }

  /**
   * SecureRandom engine reading /dev/urandom; seeds given to it are written back into the pool.
   */
  public static class LinuxPrngSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = -1843298311536498346L;
    private static final Object LOCK = new Object();

    @Override
    protected void engineSetSeed(byte[] bytes) {
      synchronized (LOCK) {
        try {
          OutputStream out = new FileOutputStream(URANDOM_FILE);
          try {
            out.write(bytes);
          } finally {
            out.close();
          }
        } catch (IOException e) {
          // the pool stays as it was; /dev/urandom is seeded by the kernel anyway
        }
      }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
      try {
        // Reads exactly bytes.length fresh bytes and copies them over the caller's array; a read
        // failure becomes an unchecked SecurityException because this override cannot declare
        // IOException.
        byte[] random = read(bytes.length);
        System.arraycopy(random, 0, bytes, 0, bytes.length);
      } catch (IOException e) {
        throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
      }
    }

    @Override
    protected byte[] engineGenerateSeed(int size) {
      // Seed bytes are just more /dev/urandom output taken through engineNextBytes; a size of 0
      // gives an empty array.
      byte[] seed = new byte[size];
      engineNextBytes(seed);
      return seed;
    }

    static byte[] read(int length) throws IOException {
      byte[] bytes = new byte[length];
      // LOCK is held across open, read and close, so concurrent readers and engineSetSeed writers
      // take turns on the device file; readFully throws EOFException if the stream ends before the
      // array is full.
      synchronized (LOCK) {
        InputStream in = new FileInputStream(URANDOM_FILE);
        try {
          new DataInputStream(in).readFully(bytes);
        } finally {
          in.close();
        }
      }
      return bytes;
    }
  }
}
