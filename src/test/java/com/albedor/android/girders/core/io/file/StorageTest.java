/*
 * Exercises file-backed storage in the app. FileStorage writes, overwrites, reads and recursively
 * deletes files in nested folders. ObjectStorage keeps keyed objects in one file across instances
 * and fails on bytes that are not a stored map. SaltFileStorage extends EncryptedObjectStorage and
 * keeps its salt and IV in a second ObjectStorage file, so data stored under one password can be
 * read back only with that password.
 */
package com.albedor.android.girders.core.io.file;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionConfig;
import com.albedor.android.girders.core.encryption.EncryptionSalt;
import com.albedor.android.girders.core.io.file.object.EncryptedObjectStorage;
import com.albedor.android.girders.core.io.file.object.ObjectStorage;
import com.albedor.android.girders.core.io.file.object.ObjectStorageException;
import java.security.Security;
import java.util.Arrays;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class StorageTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void filesInSubfoldersAreStoredReadAndDeleted() throws Exception {
        // Missing folders "a/b" are created, and the second store replaces the first content.
        FileStorage.store("a/b/data.bin", "first".getBytes(UTF_8));
        FileStorage.store("a/b/data.bin", "second".getBytes(UTF_8));
        assertEquals("second", new String(FileStorage.read("a/b/data.bin"), UTF_8));
        assertTrue(FileStorage.exists("a/b/data.bin"));
        // Removes the folder with everything below it and reports true.
        assertTrue(FileStorage.deleteRecursive("a"));
        assertFalse(FileStorage.exists("a/b/data.bin"));
        try {
            // Reading a file that no longer exists throws FileStorageException.
            FileStorage.read("a/b/data.bin");
            fail();
        } catch (FileStorageException expected) {
        }
    }

    @Test
    public void objectStorageKeepsEntriesAcrossInstances() throws Exception {
        // Written through one instance and read through another, so the entries live in the file
        // and not in the instance.
        new ObjectStorage("objects/store.bin").store("list", Arrays.asList("x", "y"));
        ObjectStorage storage = new ObjectStorage("objects/store.bin");
        assertEquals(Arrays.asList("x", "y"), storage.read("list"));
        storage.delete("list");
        // After delete, reading the key gives null.
        assertNull(new ObjectStorage("objects/store.bin").read("list"));

        // Plain bytes that were never written by ObjectStorage make read throw
        // ObjectStorageException.
        FileStorage.store("objects/broken.bin", "not serialized".getBytes(UTF_8));
        try {
            new ObjectStorage("objects/broken.bin").read("list");
            fail();
        } catch (ObjectStorageException expected) {
        }
    }

    @Test
    public void encryptedObjectStorageNeedsItsPassword() throws Exception {
        // Registers the Bouncy Castle provider before the encrypted storage is used.
        Security.addProvider(new BouncyCastleProvider());
        new SaltFileStorage("secret.bin", "pw").store("pin", "1234");
        assertEquals("1234", new SaltFileStorage("secret.bin", "pw").read("pin"));
        // ISO-8859-1 maps each byte to one character, so the search runs over the raw stored
        // bytes; the PIN must not appear in them as plain text.
        assertFalse(new String(FileStorage.read("secret.bin"), "ISO-8859-1").contains("1234"));
        try {
            // A wrong password makes the read throw ObjectStorageException.
            new SaltFileStorage("secret.bin", "wrong").read("pin");
            fail();
        } catch (ObjectStorageException expected) {
        }
    }

    /** A caller's storage that keeps the salt in an object storage next to the data. */
    private static final class SaltFileStorage extends EncryptedObjectStorage {
        /**
         * Separate object file named after the data file with ".salt" appended, holding the salt
         * under "salt" and the IV under "iv".
         */
        private final ObjectStorage salts;

        SaltFileStorage(String filename, String password) {
            super(filename, new Encryption(EncryptionConfig.getDefault()), password.getBytes(UTF_8));
            salts = new ObjectStorage(filename + ".salt");
        }

        @Override
        protected EncryptionSalt readSalt() {
            try {
                // Rebuilds the salt from both stored arrays. The checked ObjectStorageException is
                // rethrown as IllegalStateException.
                return new EncryptionSalt((byte[]) salts.read("salt"), (byte[]) salts.read("iv"));
            } catch (ObjectStorageException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void storeSalt(EncryptionSalt salt) {
            try {
                // Both parts are stored, since readSalt needs the salt and the IV to rebuild the
                // same EncryptionSalt.
                salts.store("salt", salt.getSalt());
                salts.store("iv", salt.getInitializationVector());
            } catch (ObjectStorageException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
