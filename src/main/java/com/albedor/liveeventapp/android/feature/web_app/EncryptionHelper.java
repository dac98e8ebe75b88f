package com.albedor.liveeventapp.android.feature.web_app;

import android.util.Base64;

import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionConfig;
import com.albedor.android.girders.core.encryption.EncryptionException;

import java.nio.charset.Charset;

/**
 * A Helper class for decrypting the communications between web app and native application.
 */
public class EncryptionHelper {

    // Placeholder for the 256-bit AES key shared with the web app.
    private static final byte[] KEY = new byte[32];

    private Encryption encryption;

    /**
     * Creates a new instance of helper.
     */
    public EncryptionHelper() {
        encryption = new Encryption(EncryptionConfig.getDefault().withCipher("AES"));
    }

    /**
     * Decrypts the given string using AES algorithm.
     *
     * If the string is not properly encrypted or encoded, the method will fail with runtime exception.
     *
     * @param encryptedString the encrypted text
     * @return decrypted string
     */
    public String decryptString(String encryptedString){
        // The input must be Base64 without line breaks; invalid Base64 makes this throw
        // IllegalArgumentException before decryption is attempted.
        byte[] encryptedData = Base64.decode(encryptedString, Base64.NO_WRAP);

        byte[] data;
        try {
            data = encryption.decrypt(encryptedData, KEY);
            // Decrypted bytes are always read as UTF-8.
            return new String(data, Charset.forName("UTF-8"));
        }
        catch (EncryptionException e) {
            // Decryption failures are rethrown unchecked, so callers get a RuntimeException rather
            // than a checked error.
            throw new RuntimeException(e);
        }
    }
}
