/*
 * Checks SharedPreferencesStorage: each value type stored and read back, the default returned for
 * absent, deleted or null values, and that the prefs name picks the file being read.
 */
package com.albedor.android.girders.core.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class SharedPreferencesStorageTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void storesAndReadsBackEachType() {
        SharedPreferencesStorage storage = GirdersApp.getInstance().getSharedPreferencesStorage();
        storage.storeString("s", "text");
        storage.storeInt("i", -5);
        // 1L << 40 lies outside the int range, so a long truncated to an int would not read back
        // equal.
        storage.storeLong("l", 1L << 40);
        storage.storeBoolean("b", true);
        assertEquals("text", storage.readString("s", null));
        assertEquals(-5, storage.readInt("i", 0));
        assertEquals(1L << 40, storage.readLong("l", 0));
        assertTrue(storage.readBoolean("b", false));
    }

    @Test
    public void absentOrDeletedKeyGivesDefault() {
        SharedPreferencesStorage storage = new SharedPreferencesStorage();
        assertNull(storage.readString("absent", null));
        assertEquals(3, storage.readInt("absent", 3));
        storage.storeString("gone", "x");
        storage.deleteData("gone");
        assertEquals("def", storage.readString("gone", "def"));
        // Storing null acts like deleting: the read returns the given default.
        storage.storeString("null", null);
        assertEquals("def", storage.readString("null", "def"));
    }

    @Test
    public void prefsNameSeparatesFiles() {
        SharedPreferencesStorage storage = new SharedPreferencesStorage();
        storage.storeBoolean("flag", true);
        // After setPrefsName("other") this instance reads a file without "flag", while a fresh
        // instance still reads the file where it was stored.
        storage.setPrefsName("other");
        assertFalse(storage.readBoolean("flag", false));
        assertTrue(new SharedPreferencesStorage().readBoolean("flag", false));
    }
}
