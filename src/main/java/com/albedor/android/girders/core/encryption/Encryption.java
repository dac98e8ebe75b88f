package com.albedor.android.girders.core.encryption;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Input checks run before the try blocks, so null or empty arguments throw
 * IllegalArgumentException. Every later failure is wrapped in EncryptionException with its cause.
 */
public class Encryption {

  private static final int KEY_LENGTH = 256;

  private final EncryptionConfig config;

  /**
   * Creates a new encryption instance with the specified config.
   *
   * @param config the desired encryption config, use {@link EncryptionConfig#getDefault()} if no specific config is needed
   */
  public Encryption(EncryptionConfig config) {
    this.config = config;
  }

  /**
   * Encrypts the specified data with a password.
   *
   * @param data the data to be encrypted
   * @param password the password to be used for encryption
   * @return the encrypted data, preceded by the IV when the cipher uses one
   * @throws EncryptionException
   */
  public byte[] encrypt(byte[] data, byte[] password) throws EncryptionException {
    checkDataAndPassword(data, password);
    try {
      Cipher cipher = Cipher.getInstance(config.getCipher());
      // The raw password bytes are the key, so their length must suit the algorithm, such as 16,
      // 24 or 32 bytes for AES. Other lengths fail in init.
      SecretKey secret = new SecretKeySpec(password, config.getAlgorithm());
      cipher.init(Cipher.ENCRYPT_MODE, secret);
      // A cipher that uses an IV has generated one; it goes in front of the data for decrypt.
      byte[] initializationVector = cipher.getIV();
      // Output is the IV followed by the ciphertext. With AES/CBC, 10 bytes of data give a 16-byte
      // IV plus one 16-byte padded block, 32 bytes in all.
      return initializationVector == null ? cipher.doFinal(data) : Bytes.concat(initializationVector, cipher.doFinal(data));
    } catch (Exception e) {
      throw new EncryptionException("Error encrypting data", e);
    }
  }

  /**
   * Decrypts the specified data with a password.
   *
   * @param encryptedData the encrypted data
   * @param password the password to be used for decryption
   * @return the decrypted data
   * @throws EncryptionException
   */
  public byte[] decrypt(byte[] encryptedData, byte[] password) throws EncryptionException {
    checkDataAndPassword(encryptedData, password);
    try {
      Cipher cipher = Cipher.getInstance(config.getCipher());
      SecretKey secret = new SecretKeySpec(password, config.getAlgorithm());
      // A cipher that uses an IV finds it in front of the data, where encrypt put it.
      cipher.init(Cipher.ENCRYPT_MODE, secret);
      int ivLength = cipher.getIV() == null ? 0 : cipher.getIV().length;
      if (ivLength == 0) {
        cipher.init(Cipher.DECRYPT_MODE, secret);
      } else {
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(encryptedData, 0, ivLength));
      }
      // Only the bytes after the IV are decrypted. Data shorter than the IV fails and is reported
      // as EncryptionException.
      return cipher.doFinal(encryptedData, ivLength, encryptedData.length - ivLength);
    } catch (Exception e) {
      throw new EncryptionException("Error decrypting data (incorrect password?)", e);
    }
  }

  /**
   * Encrypts the data with the specified password and using a generated salt. The salt is contained in the {@link EncryptionResult}.
   *
   * @param data the data to be encrypted
   * @param password the password used for encryption
   * @return the encryption result containing the encrypted data and required for decryption salt of the encryption process
   * @throws EncryptionException
   */
  public EncryptionResult encryptSalted(byte[] data, byte[] password) throws EncryptionException {
    checkDataAndPassword(data, password);
    try {
      // A new salt is drawn on every call. It and the IV are returned separately and must be kept,
      // because the ciphertext carries neither.
      byte[] salt = SecureRandom.getSeed(config.getSaltLength());
      SecretKeyFactory factory = SecretKeyFactory.getInstance(config.getKeyGenerator());
      // The key generator, iteration count and key length all feed the derived key. Changing any
      // of them in the config makes earlier salted data undecryptable.
      KeySpec spec = new PBEKeySpec(getPasswordChars(password), salt, config.getKeyIteratorCount(), config.getKeyLength());
      SecretKey tmp = factory.generateSecret(spec);
      SecretKey secret = new SecretKeySpec(tmp.getEncoded(), config.getAlgorithm());
      Cipher cipher = Cipher.getInstance(config.getCipher());
      cipher.init(Cipher.ENCRYPT_MODE, secret);

      byte[] initializationVector;
      AlgorithmParameters params = cipher.getParameters();
      // Use the IV the cipher generated when it exposes one. Otherwise build a random 16-byte IV,
      // the AES block size, and initialize a new cipher with it.
      if (params != null && params.getParameterSpec(IvParameterSpec.class) != null) {
        initializationVector = params.getParameterSpec(IvParameterSpec.class).getIV();
      } else {
        cipher = Cipher.getInstance(config.getCipher());
        initializationVector = new byte[16];
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        // Here KEY_LENGTH is used as a byte count: 256 seed bytes are drawn before the IV is
        // filled.
        secureRandom.setSeed(secureRandom.generateSeed(KEY_LENGTH));
        secureRandom.nextBytes(initializationVector);
        IvParameterSpec ivParamSpec = new IvParameterSpec(initializationVector);
        cipher.init(Cipher.ENCRYPT_MODE, secret, ivParamSpec);
      }

      byte[] encryptedData = cipher.doFinal(data);
      return new EncryptionResult(encryptedData, new EncryptionSalt(salt, initializationVector));
    } catch (Exception e) {
      throw new EncryptionException("Error encrypting data", e);
    }
  }

  /**
   * Decrypts the specified encrypted data which with the specified password and salt. Salt and password
   * should be the same ones which were used to encrypt the data.
   *
   * @param encryptedData the encrypted data
   * @param salt the salt which was used to encrypt the data
   * @param password the password used for encryption
   * @return the decrypted data
   * @throws EncryptionException
   */
  public byte[] decryptSalted(byte[] encryptedData, EncryptionSalt salt, byte[] password) throws EncryptionException {
    checkDataAndPassword(encryptedData, password);
    Preconditions.checkArgument(salt != null && salt.getSalt().length > 0,
        "Salt must provided, it must be the same which was used to encrypt the data");
    // The IV is required because decryptSalted always passes an explicit IvParameterSpec.
    Preconditions.checkArgument(salt.getInitializationVector() != null && salt.getInitializationVector().length > 0,
        "Initialization vector must provided, it must be the same which was used to encrypt the data");
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(config.getKeyGenerator());
      KeySpec spec = new PBEKeySpec(getPasswordChars(password), salt.getSalt(), config.getKeyIteratorCount(), config.getKeyLength());
      SecretKey tmp = factory.generateSecret(spec);
      SecretKey secret = new SecretKeySpec(tmp.getEncoded(), config.getAlgorithm());
      Cipher cipher = Cipher.getInstance(config.getCipher());
      cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(salt.getInitializationVector()));
      return cipher.doFinal(encryptedData);
    } catch (Exception e) {
      throw new EncryptionException("Error decrypting data (incorrect password?)", e);
    }
  }

  /**
   * Performs an Obfuscation(Otp) of the given data with the specified key (Password). If key is shorter than data, then
   * key will wrap with a position % key.length calculation around the data. The given data will become obfuscated and can be
   * retrieved by send the given obfuscated data again to this method with the key. This leads to the given data.
   *
   * @param data
   *          data, which will be obfuscation (otp)
   * @param key
   *          key for the otp, This can also be a plain password to otp the data
   * @return obfuscated data
   * @throws EncryptionException
   */
  public static byte[] otp(byte[] data, byte[] key) throws EncryptionException {
    // XOR with the same key undoes itself. With a 2-byte key, data byte 4 is combined with key[4 %
    // 2] = key[0]. Empty data or an empty key is rejected.
    checkData(data);
    Preconditions.checkArgument(key != null && key.length > 0, "No key for otp encryption specifed");
    try {
      int dataLength = data.length;
      byte[] result = new byte[dataLength];
      int keyLength = key.length;
      for (int p = 0; p < dataLength; p++) {
        result[p] = (byte) (data[p] ^ key[p % keyLength]);
      }
      return result;
    } catch (Exception e) {
      throw new EncryptionException("Error encrypting/decrypting data", e);
    }
  }

  private static void checkDataAndPassword(byte[] data, byte[] password) throws EncryptionException {
    checkData(data);
    checkPassword(password);
  }

  private static void checkData(byte[] data) throws EncryptionException {
    Preconditions.checkArgument(data != null && data.length > 0, "No data to encrypt/decrypt");
  }

  private static void checkPassword(byte[] password) throws EncryptionException {
    Preconditions.checkArgument(password != null && password.length > 0, "No password specified");
  }

  /**
   * Each byte is cast directly to a char, so a byte of -1 becomes 0xFFFF, not 0xFF. Changing this
   * mapping changes every derived key.
   */
  private static char[] getPasswordChars(byte[] password) {
    int passwordLength = password.length;
    char[] passwordChars = new char[passwordLength];
    for (int i = 0; i < passwordLength; i++) {
      passwordChars[i] = (char) password[i];
    }
    return passwordChars;
  }
}
