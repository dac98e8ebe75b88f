/*
 * Exercises key and digest helpers. It generates an EC key pair and loads a PEM certificate. It
 * then writes and reads PKCS12 keystores, both with a private key entry and as a certificates-only
 * trust store, and checks the errors for a wrong password and an unknown algorithm. A second test
 * checks SHA-1, SHA-256 and MD5 digests and the reversible Encryption.otp.
 */
package com.albedor.android.girders.core.encryption;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.keystore.KeyGenerator;
import com.albedor.android.girders.core.encryption.keystore.KeyGeneratorConfig;
import com.albedor.android.girders.core.encryption.keystore.KeyStoreManager;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.junit.Rule;
import com.albedor.android.girders.core.CurrentApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class KeysAndDigestsTest {
    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    /** A self-signed P-256 certificate (CN=girders-test) made for this test. */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBhDCCASugAwIBAgIUdT3V2/UBHCVKeXZR9vdiYzNeKu8wCgYIKoZIzj0EAwIw\n"
            + "FzEVMBMGA1UEAwwMZ2lyZGVycy10ZXN0MCAXDTI2MTIxMjE4MzAyNloYDzIxMjYx\n"
            + "MTE4MTgzMDI2WjAXMRUwEwYDVQQDDAxnaXJkZXJzLXRlc3QwWTATBgcqhkjOPQIB\n"
            + "BggqhkjOPQMBBwNCAATnuT8sNCVidF2jm6VIJQQAh+jKQP++NXYfyRm0c1oBICOy\n"
            + "cP/qoa/qgjRArI0Ajmn8T6BLBQMdPktEK+i0eZClo1MwUTAdBgNVHQ4EFgQUXlDN\n"
            + "g5Elax5KAn/oEuFcNj+p4TgwHwYDVR0jBBgwFoAUXlDNg5Elax5KAn/oEuFcNj+p\n"
            + "4TgwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiAbHWG+59XQV6tm\n"
            + "HrRyWILLq50mAMhfqTQw4YRWJeGhtgIgNt0L69+Rj/gpsuoe8+wtVjlsRsNQGmsy\n"
            + "otN78boCP7g=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void generatedKeyAndCertificatesGoThroughAKeystoreFile() throws Exception {
        // Algorithm, random source and key size in bits.
        KeyPair pair = new KeyGenerator(new KeyGeneratorConfig("EC", "SHA1PRNG", 256)).generateKeyPair();
        Certificate certificate = KeyStoreManager.loadX509Certificate(new ByteArrayInputStream(CERTIFICATE.getBytes(UTF_8)));
        KeyStoreManager manager = new KeyStoreManager("PKCS12");

        // Password "pw", alias "me", the private key, and a chain of one certificate.
        KeyStore keys = manager.generateKeystore("pw", "me", pair.getPrivate(), new Certificate[] {certificate});
        // The keystore written under "pw" is read back under "pw", and the key returned for alias
        // "me" must equal the generated one.
        KeyStore read = manager.readKeystore(manager.writeKeystore(keys, "pw"), "pw");
        assertEquals(pair.getPrivate(), read.getKey("me", "pw".toCharArray()));

        // A store built from certificates alone; the read below finds the first certificate under
        // alias "0".
        KeyStore trust = manager.generateKeystore(new Certificate[] {certificate});
        assertEquals(certificate, manager.readKeystore(manager.writeKeystore(trust, "t"), "t").getCertificate("0"));

        try {
            // Reading with a password other than the one used to write must throw
            // KeyStoreException.
            manager.readKeystore(manager.writeKeystore(keys, "pw"), "wrong");
            fail();
        } catch (KeyStoreException expected) {
        }
        try {
            // An algorithm name that no provider knows must surface as KeyException.
            new KeyGenerator(new KeyGeneratorConfig("NOPE", "SHA1PRNG", 256)).generateKeyPair();
            fail();
        } catch (KeyException expected) {
        }
    }

    @Test
    public void digestsAndOneTimePad() throws Exception {
        byte[] abc = "abc".getBytes(UTF_8);
        // Expected digests of "abc" in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(DigestUtils.sha1Digest(abc)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(DigestUtils.sha256Digest(abc)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(DigestUtils.md5Digest(abc)));

        byte[] data = "one time pad".getBytes(UTF_8);
        // Applying otp twice with the same key "key" restores the input, so the operation is its
        // own inverse.
        byte[] padded = Encryption.otp(data, "key".getBytes(UTF_8));
        assertFalse(Arrays.equals(data, padded));
        assertArrayEquals(data, Encryption.otp(padded, "key".getBytes(UTF_8)));
        try {
            // An empty key is rejected with IllegalArgumentException.
            Encryption.otp(data, new byte[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String hex(byte[] bytes) {
        // BigInteger(1, bytes) reads the bytes as a positive number. The width of length*2 keeps
        // leading zeros, so a 20-byte digest uses "%040x" and a leading 0x00 byte still prints as
        // "00".
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
