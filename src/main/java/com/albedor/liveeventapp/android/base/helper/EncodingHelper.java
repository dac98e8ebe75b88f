package com.albedor.liveeventapp.android.base.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodingHelper {
    private static final String ENCODING = "UTF-8";

    /**
     * @param input String for hashing
     * @return MD5 hash of the input string as a hex string
     */
    public String calculateMD5(final String input) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // A null input throws NullPointerException, which is not caught here.
            byte[] inputBytes = input.getBytes(ENCODING);

            byte[] messageDigest = digest.digest(inputBytes);

            // Create Hex String
            return convertByteArrayToHexString(messageDigest);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // wrapped as unchecked.
            throw new RuntimeException(noSuchAlgorithmException);
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new RuntimeException(unsupportedEncodingException);
        }
    }

    private static String convertByteArrayToHexString(final byte[] bytesArray) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytesArray) {
            // Adding 0x100 forces three hex digits and dropping the first keeps two with a leading
            // zero, e.g. byte 0x0a becomes 0x10a, "10a", then "0a".
            result.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Encodes the UTF-8 bytes of the given string to Base64 using the Android specific implementation.
     *
     * @param presentationJson {@link String} json to be encoded
     * @return {@link String} encoded Base64 representation of passed json.
     */
    public String encodeBase64(final String presentationJson) {
        String base64Encoded;
        try {
            // Base64.DEFAULT wraps lines and adds a trailing newline, so the result is not a
            // single unbroken line.
            base64Encoded = Base64.encodeToString(presentationJson.getBytes(ENCODING), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return base64Encoded;
    }
}
