/*
 * Round-trips data through Encryption in three ways: plain AES with a raw key, the default
 * IV-based cipher, and salted password mode. It checks that a different key, password or salt
 * never gives back the original bytes, and that empty or null input is rejected. The Bouncy Castle
 * provider is registered once before the tests run.
 */
package com.albedor.android.girders.core.encryption;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import java.security.Security;
import java.util.Arrays;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class EncryptionTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    /**
     * Includes a non-ASCII character, so the UTF-8 bytes are not one per character.
     */
    private static final byte[] DATA = "secret payload \u00e9".getBytes(UTF_8);
    private static final byte[] KEY = new byte[32];
    private static final byte[] OTHER_KEY = new byte[32];

    static {
        // Filled with ones so OTHER_KEY differs from KEY while keeping the same 32-byte length.
        Arrays.fill(OTHER_KEY, (byte) 1);
    }

    @BeforeClass
    public static void addBouncyCastle() {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /** Fails unless decryption throws or gives back something other than DATA. */
    private static void assertNotRecovered(Decryption decryption) {
        // A wrong key may throw, for example on bad padding, or may return other bytes. Both
        // outcomes pass; only getting DATA back fails.
        try {
            assertFalse(Arrays.equals(DATA, decryption.run()));
        } catch (EncryptionException expected) {
        }
    }

    /**
     * Lets the lambdas below throw the checked EncryptionException, which standard functional
     * interfaces do not allow.
     */
    private interface Decryption {
        byte[] run() throws EncryptionException;
    }

    @Test
    public void aesRoundTripAsTheAppUsesIt() throws Exception {
        Encryption encryption = new Encryption(EncryptionConfig.getDefault().withCipher("AES"));
        byte[] encrypted = encryption.encrypt(DATA, KEY);
        // The ciphertext must differ from the plaintext, and decrypting with the same key must
        // restore it.
        assertFalse(Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, encryption.decrypt(encrypted, KEY));
        assertNotRecovered(() -> encryption.decrypt(encrypted, OTHER_KEY));
    }

    @Test
    public void ivCipherRoundTrip() throws Exception {
        Encryption encryption = new Encryption(EncryptionConfig.getDefault());
        assertArrayEquals(DATA, encryption.decrypt(encryption.encrypt(DATA, KEY), KEY));
    }

    @Test
    public void saltedRoundTripNeedsSamePasswordAndSalt() throws Exception {
        Encryption encryption = new Encryption(EncryptionConfig.getDefault());
        byte[] password = "pass word".getBytes(UTF_8);
        EncryptionResult result = encryption.encryptSalted(DATA, password);
        byte[] encrypted = result.getEncryptedData();
        EncryptionSalt salt = result.getSalt();
        assertArrayEquals(DATA, encryption.decryptSalted(encrypted, salt, password));
        assertNotRecovered(() -> encryption.decryptSalted(encrypted, salt, "wrong".getBytes(UTF_8)));
        // The array is cloned so the result's own salt stays untouched. The first byte is raised
        // by one while the IV is kept, so only the salt differs.
        byte[] otherSalt = salt.getSalt().clone();
        otherSalt[0]++;
        assertNotRecovered(() -> encryption.decryptSalted(encrypted,
                new EncryptionSalt(otherSalt, salt.getInitializationVector()), password));
    }

    @Test
    public void emptyInputIsRejected() throws Exception {
        Encryption encryption = new Encryption(EncryptionConfig.getDefault().withCipher("AES"));
        // Three cases: empty data, empty key and null data. Each must throw
        // IllegalArgumentException; fail() catches any case that returns.
        for (byte[][] args : new byte[][][] {{new byte[0], KEY}, {DATA, new byte[0]}, {null, KEY}}) {
            try {
                encryption.encrypt(args[0], args[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
