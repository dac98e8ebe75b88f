/*
 * Checks whether the installed APK is unchanged by hashing it with SHA-1 and comparing the hash
 * with a copy kept encrypted in shared preferences, next to the app version it was taken for. The
 * first check for a version, or one whose stored copy cannot be read, stores a new copy and
 * reports NA. Later checks report OK or NOK. The copy is encrypted with key bytes derived from the
 * password and, when the config asks for it, with a salt and IV stored under their own keys. A
 * separate Base64 value is read by reflection from the package manager, using names produced from
 * byte arrays by Encryption.otp. Both results are computed once and cached until
 * deleteChecksumData clears them.
 */
package com.albedor.android.girders.security.integrity_check;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.DigestUtils;
import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionException;
import com.albedor.android.girders.core.encryption.EncryptionResult;
import com.albedor.android.girders.core.encryption.EncryptionSalt;
import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class IntegrityCheck {
  /**
   * Shared-preferences keys for the encrypted checksum, for its salt and IV when salting is on,
   * and for the app version the checksum belongs to.
   */
  private static final String CHECKSUM_SALT_KEY = "girders.list_item_data.s";
  private static final String CHECKSUM_IV_KEY = "girders.list_item_data.i";
  private static final String CHECKSUM_KEY = "girders.list_item_data";
  private static final String CHECKSUM_VERSION_CODE_KEY = "girders.list_item_data_code";
  private static final String LOG_TAG = "SecC";
  /**
   * Values returned by getChecksumStatus: match, mismatch, or no comparison possible.
   */
  private static final String CHECKSUM_RESULT_OK = "OK";
  private static final String CHECKSUM_RESULT_NOK = "NOK";
  private static final String CHECKSUM_RESULT_NA = "NA";
  // key used to decode the reflection names below
  private static byte[] shuffleKey = new byte[128];
  /**
   * Each array below is combined with shuffleKey in Encryption.otp and read as UTF-8 to give a
   * class, field or method name used in findBase64EncodedSignature.
   */
  private static byte[] packageManagerArr = {38, 122, 15, -53, 99, -28, -60, -3, -106, 84, 71, 92,
      -42, 46, -84, 98, -53, -103, -16, 79, 72, 98, 38, 88, 119, 123, -76, -21, -11, -11, 103, 122,
      -37};
  private static byte[] packageInfoArr = {38, 122, 15, -53, 99, -28, -60, -3, -106, 84, 71, 92,
      -42, 46, -84, 98, -53, -103, -16, 79, 72, 98, 38, 88, 119, 123, -80, -28, -3, -5};
  private static byte[] getSignaturesArr = {0, 81, 63, -26, 95, -60, -25, -99, -76, 111, 124, 122,
      -10, 19};
  private static byte[] getPackageInfoArr = {32, 113, 31, -23, 109, -18, -53, -78, -110, 94, 96,
      70, -43, 47};
  private static byte[] signaturesArr = {52, 125, 12, -41, 109, -7, -43, -95, -112, 72};
  private static byte[] toByteArr = {51, 123, 41, -64, 120, -24, -31, -95, -121, 90, 80};
  private static byte[] signatureClassArr = {38, 122, 15, -53, 99, -28, -60, -3, -106, 84, 71, 92,
      -42, 46, -84, 98, -53, -103, -16, 76, 64, 102, 35, 88, 100, 107, -117, -17};


  /**
   * Used both to turn the password into bytes and to read the names produced from the arrays
   * above.
   */
  private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

  private IntegrityCheckConfig config;

  /**
   * Cached results, where null means not computed yet; deleteChecksumData forces a fresh lookup by
   * setting them back to null.
   */
  private String checksumStatus;
  private String base64Signature;

  /**
   * Holds the key bytes from generateBytePassword, not the password text; changePassword replaces
   * them.
   */
  private byte[] password;

  /**
   * Creates an instance of this class with the given password and the default config.
   * 
   * @param password the password to use for encryption purposes
   * 
   * @see IntegrityCheckConfig
   */
  public IntegrityCheck(String password) {
    this(password, IntegrityCheckConfig.getDefault());
  }

  /**
   * Creates an instance of this class with the given password and config.
   * 
   * @param password the password to use for encryption purposes
   * @param config the config to use; see documentation inside {@link IntegrityCheckConfig} for more
   *        information
   */
  public IntegrityCheck(String password, IntegrityCheckConfig config) {
    // Guava's checkNotNull throws NullPointerException for a null argument.
    Preconditions.checkNotNull(password);
    Preconditions.checkNotNull(config);

    // Must be set before generateBytePassword runs, because that method reads the key length from
    // config.
    this.config = config;
    this.password = generateBytePassword(password);
  }
  
  /**
   * Hashes the UTF-8 bytes with DigestUtils.sha256Digest, Base64-encodes the digest without line
   * breaks and keeps keyLength/8 bytes. If the digest is 32 bytes, its Base64 form is 44 bytes, so
   * the default 256 bits keeps the first 32. A length above 352 bits makes Arrays.copyOf pad the
   * end with zero bytes.
   */
  private byte[] generateBytePassword(String password) {
    return Arrays
        .copyOf(Base64.encode(DigestUtils.sha256Digest(password.getBytes(DEFAULT_CHARSET)), Base64.NO_WRAP),
            config.getEncryptionKeyLength() / 8);
  }
  /**
   * Calculates the SHA1 hash of the installed APK file.
   * 
   * @return the SHA1 hash of the apk
   * 
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public byte[] calculateSHA1() throws NoSuchAlgorithmException, IOException {
    MessageDigest md = MessageDigest.getInstance("SHA1");
    // When the package is not found, findApkFilePath gives an empty path, and opening it throws
    // FileNotFoundException, so no digest is returned.
    calculateDigest(findApkFilePath(), md);
    return md.digest();
  }

  /**
   * Reads in 8192-byte chunks until read returns -1 and feeds each chunk to md. The finally block
   * closes the stream even when reading fails.
   */
  private static void calculateDigest(String filename, MessageDigest md) throws IOException {
    InputStream in = new FileInputStream(filename);
    try {
      byte[] buf = new byte[8192];
      int len;
      while ((len = in.read(buf)) >= 0) {
        md.update(buf, 0, len);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Scans every installed application for the one whose package name matches this app and returns
   * its sourceDir, the path calculateSHA1 hashes. An empty string means no match.
   */
  private String findApkFilePath() {
    Context ctx = GirdersApp.getInstance();
    List<ApplicationInfo> packages =
        ctx.getPackageManager().getInstalledApplications(
            PackageManager.GET_META_DATA);
    for (ApplicationInfo packageInfo : packages) {
      if (packageInfo.packageName.equals(ctx.getPackageName())) {
        return packageInfo.sourceDir;
      }
    }
    return "";
  }

  /**
   * Resolves three classes and reads an int constant from the first. That int and this package
   * name go to a two-argument method invoked on the package manager. From the returned object it
   * reads an array field and calls a no-argument method on element 0, then Base64-encodes the
   * resulting bytes without line breaks.
   */
  private String findBase64EncodedSignature() {
    Context ctx = GirdersApp.getInstance();
    try {
      Class<?> pManagerClazz =
          Class.forName(new String(Encryption.otp(packageManagerArr, shuffleKey), DEFAULT_CHARSET));
      Class<?> packageInfoClazz =
          Class.forName(new String(Encryption.otp(packageInfoArr, shuffleKey), DEFAULT_CHARSET));
      Class<?> signatureClazz =
          Class.forName(new String(Encryption.otp(signatureClassArr, shuffleKey), DEFAULT_CHARSET));
      int signConstant =
          pManagerClazz.getField(new String(Encryption.otp(getSignaturesArr, shuffleKey), DEFAULT_CHARSET))
              .getInt(pManagerClazz);
      Method method =
          pManagerClazz.getMethod(new String(Encryption.otp(getPackageInfoArr, shuffleKey), DEFAULT_CHARSET),
              String.class, int.class);
      Object info = method.invoke(ctx.getPackageManager(), ctx.getPackageName(), signConstant);
      Object[] signatures =
          (Object[]) packageInfoClazz.getField(new String(Encryption.otp(signaturesArr, shuffleKey), DEFAULT_CHARSET)).get(info);
      byte[] signatureBytes =
          (byte[]) signatureClazz.getMethod(new String(Encryption.otp(toByteArr, shuffleKey), DEFAULT_CHARSET))
              .invoke(signatures[0]);
      return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
    } catch (Exception e) {
      // Any failure, including an empty array at element 0, is logged and gives an empty string,
      // which getBase64Signature caches like any other result.
      Log.e(LOG_TAG, "Problem", e);
      return "";
    }
  }

  private String checkChecksumValue() {
    try {
      String versionCode = GirdersApp.getInstance().getVersion();
      // Null when no checksum was ever stored, which never equals versionCode, so the first run
      // takes the store branch.
      String storedSHA1VersionCode = getStorage().readString(CHECKSUM_VERSION_CODE_KEY, null);
      // The hash is computed before either branch so every storing path has it. If hashing throws,
      // nothing is stored and the catch returns NA.
      byte[] sha1 = calculateSHA1();

      byte[] storedSHA1 = readStoredChecksum();

      // Cases: the same version with a readable copy gives OK or NOK. The same version with a
      // missing or unreadable copy, or a different version such as after an update, stores the new
      // hash and gives NA.
      if (versionCode.equals(storedSHA1VersionCode)) {
        if (storedSHA1 != null) {
          Log.d(LOG_TAG, "SHA1   checksum: " + Arrays.toString(sha1));
          Log.d(LOG_TAG, "Stored checksum: " + Arrays.toString(storedSHA1));
          return Arrays.equals(sha1, storedSHA1) ? CHECKSUM_RESULT_OK : CHECKSUM_RESULT_NOK;
        } else {
          storeCheckSum(sha1, versionCode);
          return CHECKSUM_RESULT_NA;
        }
      } else {
        storeCheckSum(sha1, versionCode);
        return CHECKSUM_RESULT_NA;
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Problem calculating list data", e);
      // Any exception, for instance a null versionCode reaching the equals call, ends here as NA.
      return CHECKSUM_RESULT_NA;
    }
  }

  /**
   * Encrypts first and writes only afterwards, so an EncryptionException leaves all stored values
   * as they were. With salt on, the salt and IV from the result are kept as strings so
   * readStoredChecksum can rebuild the EncryptionSalt.
   */
  private void storeCheckSum(byte[] checksum, String versionCode) {
    try {


      byte[] encryptedSHA1;
      String saltToStore = null, ivToStore = null;
      if (config.isUseSalt()) {
        EncryptionResult result = config.getEncryption().encryptSalted(checksum, password);
        encryptedSHA1 = result.getEncryptedData();
        saltToStore = serializeArray(result.getSalt().getSalt());
        ivToStore = serializeArray(result.getSalt().getInitializationVector());
      } else {
        encryptedSHA1 = config.getEncryption().encrypt(checksum, password);
      }
      String checksumToStore = serializeArray(encryptedSHA1);

      Log.d(LOG_TAG, "Storing: " + Arrays.toString(encryptedSHA1));

      getStorage().storeString(CHECKSUM_KEY, checksumToStore);
      getStorage().storeString(CHECKSUM_VERSION_CODE_KEY, versionCode);

      if (config.isUseSalt()) {
        getStorage().storeString(CHECKSUM_IV_KEY, ivToStore);
        getStorage().storeString(CHECKSUM_SALT_KEY, saltToStore);
      }

    } catch (EncryptionException e) {
      Log.w(LOG_TAG, "Cannot store list_data", e);
    }
  }

  /**
   * Returns null when nothing is stored under CHECKSUM_KEY or when decryption throws
   * EncryptionException. A malformed stored string makes Byte.parseByte throw
   * NumberFormatException, which is not caught here.
   */
  private byte[] readStoredChecksum() {
    byte[] result = null;
    String storedSHA1String = getStorage().readString(CHECKSUM_KEY, null);
    if (storedSHA1String != null) {
      try {
        if (config.isUseSalt()) {
          byte[] saltArr =
              deserializeArray(getStorage().readString(CHECKSUM_SALT_KEY,
                  null));
          byte[] ivArr = deserializeArray(getStorage().readString(CHECKSUM_IV_KEY,
              null));
          EncryptionSalt salt = new EncryptionSalt(saltArr, ivArr);
          result = config.getEncryption().decryptSalted(deserializeArray(storedSHA1String), salt, password);
        } else {
          result = config.getEncryption().decrypt(deserializeArray(storedSHA1String), password);
        }
      } catch (EncryptionException e) {
        Log.w(LOG_TAG, "Cannot read list data", e);
      }
    }
    return result;
  }

  /**
   * Deletes the checksum data.
   */
  public void deleteChecksumData() {
    // Nulling the cached fields makes the next getChecksumStatus and getBase64Signature recompute.
    // That next check finds no stored version, so it stores a fresh checksum and returns NA.
    this.checksumStatus = null;
    this.base64Signature = null;
    getStorage().deleteData(CHECKSUM_KEY);
    getStorage().deleteData(CHECKSUM_VERSION_CODE_KEY);
    // The salt and IV keys are removed only when the current config uses salt.
    if (config.isUseSalt()) {
      getStorage().deleteData(CHECKSUM_SALT_KEY);
      getStorage().deleteData(CHECKSUM_IV_KEY);
    }
  }

  /**
   * Writes each byte as a signed decimal, joined by commas; for example {-1, 16, 0} becomes
   * "-1,16,0". An empty array becomes an empty string.
   */
  private String serializeArray(byte[] arr) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arr.length; i++) {
      sb.append(arr[i]);
      // add separator as long as we are not on the last element
      if (i != arr.length - 1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }

  /**
   * Inverse of serializeArray, and null in gives null out. An empty string splits into one empty
   * element, so Byte.parseByte throws and an empty array does not round-trip.
   */
  private byte[] deserializeArray(String s) {
    if (s != null) {
      String[] temp = s.split(",");
      byte[] result = new byte[temp.length];
      for (int i = 0; i < temp.length; i++) {
        result[i] = Byte.parseByte(temp[i]);
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Looked up on each call rather than held in a field; it is protected, so a subclass can supply
   * other storage.
   */
  protected SharedPreferencesStorage getStorage() {
    return GirdersApp.getInstance().getSharedPreferencesStorage();
  }

  /**
   * Returns the signature this APK was signed with. The value is looked up once and then cached.
   * 
   * @return the signature of the APK, encoded with Base64, or an empty string if it cannot be read
   */
  public String getBase64Signature() {
    // Only null triggers a lookup, so an empty string from a failed lookup stays cached.
    if (base64Signature == null) {
      base64Signature = findBase64EncodedSignature();
    }
    return base64Signature;
  }

  /**
   * Returns "OK", "NOK" or "NA". The first result is kept, so later calls do not hash the APK
   * again until deleteChecksumData runs.
   */
  public String getChecksumStatus() {
    if (checksumStatus == null) {
      checksumStatus = checkChecksumValue();
    }
    return checksumStatus;
  }

  /**
   * Changes the password provided to this class and updates the last stored list checksum, if
   * possible.
   * 
   * @param newPassword the new password
   */
  public void changePassword(String newPassword) {
    // The checksum must be decrypted with the old key before the key is replaced. If it cannot be
    // read, only the key changes, and the next check stores a fresh checksum and returns NA. It
    // is stored again under the version it was taken for.
    byte[] decryptedSHA = readStoredChecksum();
    // checksumStatus is left as it is, so getChecksumStatus keeps returning its earlier result.
    this.password = generateBytePassword(newPassword);
    if (decryptedSHA != null) {
      storeCheckSum(decryptedSHA, getStorage().readString(CHECKSUM_VERSION_CODE_KEY, null));
    }
  }
}
