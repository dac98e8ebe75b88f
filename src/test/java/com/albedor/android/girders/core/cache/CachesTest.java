/*
 * Exercises the girders cache classes under Robolectric with the CurrentApp rule in place. One
 * test stacks a DiskCache over a bundled-asset cache and checks lookups, copying to disk, stored
 * metadata and invalidation. Another checks that a DiskCache survives a nested put, null values,
 * cleanUp and invalidateAll without leaving file descriptors open. The rest cover the loading and
 * size limit of an in-memory two-level cache and the error cases of LocalBundleCache.
 */
package com.albedor.android.girders.core.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.google.common.cache.Cache;
import com.jakewharton.disklrucache.DiskLruCache;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class CachesTest {

    /**
     * As a rule, the application instance is swapped in before each test and cleared after it.
     */
    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void twoLevelCacheOverDiskAndBundledAssets() throws Exception {
        // Gives the data directory 1000 total, free and available blocks in Robolectric's StatFs
        // shadow, so any free-space query on it returns fixed numbers.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        DiskCache disk = new DiskCache("caches-test", 1 << 20);
        ExpirableLocalBundleCache<String> bundle = new ExpirableLocalBundleCache<>(
                new LocalBundleCache<String>("offline", "http://host", new HashMap<String, String>()));
        // Disk is the first level and the bundle the second; the asserts below show that a hit in
        // the bundle is written to disk.
        TwoLevelCache<String, ExpirableResource<byte[]>> cache = CacheFactory.newTwoLevelCache(disk, bundle);

        // a bundled asset is found by its url's path and copied to the disk level
        assertEquals("bundled", text(cache.getIfPresent("http://host/a.txt")));
        assertEquals("bundled", text(disk.getIfPresent("http://host/a.txt")));
        // Maps an unrelated URL to the same asset, so it is found even though its path does not
        // match.
        bundle.addLocalMapping("http://other/page", "a.txt");
        assertEquals("bundled", text(cache.getIfPresent("http://other/page")));

        Map<String, String> headers = new HashMap<>();
        headers.put("ETag", "e1");
        headers.put("Content-Type", "text/plain");
        cache.put("http://host/x", new ExpirableResource<>("x".getBytes(UTF_8), 1000L, headers));
        ExpirableResource<byte[]> x = cache.getIfPresent("http://host/x");
        assertEquals("x", text(x));
        assertEquals("e1", x.getServerEtag());
        assertEquals("text/plain", x.getContentType());
        // With the 1000 stored in the resource and passed here, 2000 is the last time still fresh
        // and 2001 the first expired, so the limit is inclusive.
        assertFalse(x.isExpired(2000L, 1000L));
        assertTrue(x.isExpired(2001L, 1000L));

        // invalidation passes the bundle level and reaches the disk level
        cache.invalidate("http://host/x");
        // Only the disk level held x, so once it is invalidated the lookup finds nothing.
        assertNull(cache.getIfPresent("http://host/x"));
        cache.cleanUp();
        cache.tryClose();
    }

    @Test
    public void diskCacheStaysUsable() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        AtomicBoolean nested = new AtomicBoolean();
        // writeResource starts a second put of the same key while the first edit is still open;
        // compareAndSet lets this happen once, since the nested put would otherwise recurse
        // without end.
        DiskCache disk = new DiskCache("caches-disk", 1 << 20) {
            @Override
            protected void writeResource(DiskLruCache.Editor edit, ExpirableResource<byte[]> res) throws IOException {
                if (nested.compareAndSet(false, true)) {
                    put("k", res); // a second put of the key while its edit is open
                }
                super.writeResource(edit, res);
            }
        };
        ExpirableResource<byte[]> v = new ExpirableResource<>("v".getBytes(UTF_8), 1L, null);
        disk.put("k", v);
        // A resource with a null value is stored without error, but reading it back gives null.
        disk.put("none", new ExpirableResource<byte[]>(null, 1L, null));
        assertNull(disk.getIfPresent("none"));
        assertEquals("v", text(disk.getIfPresent("k")));
        // After the nested put, no descriptor of this process still points at the key's file.
        assertEquals(0, openFiles(DiskCache.fixKey("k")));

        disk.cleanUp();
        assertEquals("v", text(disk.getIfPresent("k")));
        // invalidateAll empties the cache but leaves it usable, as the following put and get show.
        disk.invalidateAll();
        assertNull(disk.getIfPresent("k"));
        disk.put("k", v);
        assertEquals("v", text(disk.getIfPresent("k")));
        disk.close();
    }

    /** Open file descriptors of this process whose path contains name (Linux). */
    public static long openFiles(String name) throws IOException {
        // Each entry of /proc/self/fd is a symlink to an open file; a descriptor closed during the
        // listing throws and is simply not counted.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains(name);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void inMemoryLevelLoadsOnceAndBoundsItsSize() throws Exception {
        Cache<String, String> memory = CacheFactory.newInMemoryCache(2, 0);
        TwoLevelCache<String, String> cache = CacheFactory.newTwoLevelCache(memory, null);
        assertEquals("v", cache.get("k", () -> "v"));
        // The second loader is ignored because k is already present.
        assertEquals("v", cache.get("k", () -> "other"));
        cache.put("k2", "v2");
        cache.put("k3", "v3");
        // Three keys went in and size is 2, so this cache keeps at most two entries.
        assertEquals(2, cache.size());
        // a failing loader fails the get and leaves nothing behind
        try {
            cache.get("k4", () -> {
                throw new IllegalStateException("down");
            });
            fail();
        } catch (ExecutionException expected) {
        }
        // The failed load stores nothing for k4.
        assertNull(memory.getIfPresent("k4"));
    }

    @Test
    public void bundleCacheErrors() throws Exception {
        try {
            // A mapping file that can't be found fails the constructor.
            new LocalBundleCache<String>("offline", "http://host", "no-such-mapping.properties");
            fail();
        } catch (FileNotFoundException expected) {
        }
        LocalBundleCache<String> bundle = new LocalBundleCache<>("offline", "http://host", new HashMap<String, String>());
        assertNull(bundle.getIfPresent("http://host/missing.txt"));
        try {
            // A key that is not a String is rejected with IllegalArgumentException.
            bundle.getIfPresent(42);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Decodes the stored bytes as UTF-8; a null resource fails here with NullPointerException.
     */
    private static String text(ExpirableResource<byte[]> resource) {
        return new String(resource.getValue(), UTF_8);
    }
}
