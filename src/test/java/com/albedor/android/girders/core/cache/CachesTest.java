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
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class CachesTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void twoLevelCacheOverDiskAndBundledAssets() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        DiskCache disk = new DiskCache("caches-test", 1 << 20);
        ExpirableLocalBundleCache<String> bundle = new ExpirableLocalBundleCache<>(
                new LocalBundleCache<String>("offline", "http://host", new HashMap<String, String>()));
        TwoLevelCache<String, ExpirableResource<byte[]>> cache = CacheFactory.newTwoLevelCache(disk, bundle);

        // a bundled asset is found by its url's path and copied to the disk level
        assertEquals("bundled", text(cache.getIfPresent("http://host/a.txt")));
        assertEquals("bundled", text(disk.getIfPresent("http://host/a.txt")));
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
        assertFalse(x.isExpired(2000L, 1000L));
        assertTrue(x.isExpired(2001L, 1000L));

        // invalidation passes the bundle level and reaches the disk level
        cache.invalidate("http://host/x");
        assertNull(cache.getIfPresent("http://host/x"));
        cache.cleanUp();
        cache.tryClose();
    }

    @Test
    public void inMemoryLevelLoadsOnceAndBoundsItsSize() throws Exception {
        Cache<String, String> memory = CacheFactory.newInMemoryCache(2, 0);
        TwoLevelCache<String, String> cache = CacheFactory.newTwoLevelCache(memory, null);
        assertEquals("v", cache.get("k", () -> "v"));
        assertEquals("v", cache.get("k", () -> "other"));
        cache.put("k2", "v2");
        cache.put("k3", "v3");
        assertEquals(2, cache.size());
        // a failing loader leaves nothing behind
        assertNull(cache.get("k4", () -> {
            throw new IllegalStateException("down");
        }));
        assertNull(memory.getIfPresent("k4"));
    }

    @Test
    public void bundleCacheErrors() throws Exception {
        try {
            new LocalBundleCache<String>("offline", "http://host", "no-such-mapping.properties");
            fail();
        } catch (FileNotFoundException expected) {
        }
        LocalBundleCache<String> bundle = new LocalBundleCache<>("offline", "http://host", new HashMap<String, String>());
        assertNull(bundle.getIfPresent("http://host/missing.txt"));
        try {
            bundle.getIfPresent(42);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String text(ExpirableResource<byte[]> resource) {
        return new String(resource.getValue(), UTF_8);
    }
}
