package com.albedor.android.girders.core.encryption.keystore;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Every instance method creates keystores of the type given here. Their failures surface as
 * KeyStoreException wrapping the cause.
 */
public class KeyStoreManager {
  
  private final String keyStoreType;
  
  /**
   * Creates a new instance of a keystore manager.
   * 
   * @param keyStoreType the desired keystore type
   */
  public KeyStoreManager(String keyStoreType) {
    // TextUtils.isEmpty treats null and "" alike, so both throw IllegalArgumentException.
    Preconditions.checkArgument(!TextUtils.isEmpty(keyStoreType), "No keystore type specified");
    this.keyStoreType = keyStoreType;
  }

  /**
   * Generates a new keystore with the specified private key and certificate chain.
   * 
   * @param password the password to be used for storing the private key
   * @param keyAlias the alias under which the specified private key will be stored
   * @param privateKey the private key to be stored
   * @param certificateChain the certificate chain to be stored
   * @return the generated keystore
   * @throws KeyStoreException
   */
  public KeyStore generateKeystore(String password, String keyAlias, PrivateKey privateKey, Certificate[] certificateChain) throws KeyStoreException {
    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      char[] passwordChars = password.toCharArray();
      // Loading from a null stream creates an empty keystore that is then filled in memory.
      keyStore.load(null, passwordChars);
      KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
      // The same password protects the key entry, and readers need it to recover the private key.
      KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(passwordChars);
      keyStore.setEntry(keyAlias, privateKeyEntry, protectionParameter);
      return keyStore;
    } catch (Exception e) {
      throw new KeyStoreException("Error generating keystore", e);
    }
  }
  
  /**
   * Generates a new keystore with the specified certificates.
   * 
   * @param certificates the certificates to be stored in the keystore
   * @return the generated keystore
   * @throws KeyStoreException
   */
  public KeyStore generateKeystore(Certificate[] certificates) throws KeyStoreException {
    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      keyStore.load(null, null);
      int i = 0;
      for (Certificate certificate : certificates) {
       // Aliases are "0", "1" and so on, in array order. Trusted certificate entries take no
       // protection, hence null. A null array fails with KeyStoreException.
       keyStore.setEntry(String.valueOf(i++), new KeyStore.TrustedCertificateEntry(certificate), null);
      }
      return keyStore;
    } catch (Exception e) {
      throw new KeyStoreException("Error generating keystore", e);
    }
  }

  /**
   * Reads a keystore from the specified bytes. The password should be the same which was used to store the bytes.
   * 
   * @param data the keystore buffer as bytes
   * @param password the password for accessing the keystore
   * @return the read keystore
   * @throws KeyStoreException
   */
  public KeyStore readKeystore(byte[] data, String password) throws KeyStoreException {
    // A null array throws NullPointerException here, outside the wrapping done below.
    return readKeystore(new ByteArrayInputStream(data), password);
  }

  /**
   * Reads a keystore from the specified input stream. The password should be the same which was used to store the bytes.
   * 
   * @param is the input stream for the keystore
   * @param password the password for accessing the keystore
   * @return the read keystore
   * @throws KeyStoreException
   */
  public KeyStore readKeystore(InputStream is, String password) throws KeyStoreException {
    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // The stream is read but not closed, so the caller keeps ownership. A wrong password makes
      // load fail, reported as KeyStoreException.
      keyStore.load(is, password.toCharArray());
      return keyStore;
    } catch (Exception e) {
      throw new KeyStoreException("Error generating keystore", e);
    }
  }

  /**
   * Serializes the given keystore to an array of bytes and stores it with the specified password.
   * 
   * @param keystore the keystore to be serialized
   * @param password the password under which the keystore should be stored
   * @return the keystore as bytes
   * @throws KeyStoreException
   */
  public byte[] writeKeystore(KeyStore keystore, String password) throws KeyStoreException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeKeystore(bos, keystore, password);
    return bos.toByteArray();
  }

  /**
   * Serializes the given keystore to the specified output stream and stores it with the specified password.
   * 
   * @param os the output stream for the keystore
   * @param keystore the keystore to be serialized
   * @param password the password under which the keystore should be stored
   * @throws KeyStoreException
   */
  public void writeKeystore(OutputStream os, KeyStore keystore, String password) throws KeyStoreException {
    try {
      // The stream is neither flushed nor closed here, so the caller keeps ownership of it.
      keystore.store(os, password.toCharArray());
    } catch (Exception e) {
      throw new KeyStoreException("Error serializing keystore", e);
    }
  }

  /**
   * Loads an X509 certificate from the specified input stream.
   * 
   * @param is the input stream with the serialized certificate
   * @return the deserialized certificate
   * @throws IOException
   * @throws CertificateException
   * @throws KeyStoreException
   */
  public static Certificate loadX509Certificate(InputStream is) throws IOException, CertificateException, KeyStoreException {
    // Every failure, including I/O errors, is rethrown as CertificateException. The declared
    // IOException and KeyStoreException never come from this body. The stream is left open.
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      return factory.generateCertificate(is);
    } catch (Exception e) {
      throw new CertificateException("Error reading certificate", e);
    }
  }
}
