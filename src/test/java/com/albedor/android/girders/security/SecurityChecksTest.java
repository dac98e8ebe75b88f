package com.albedor.android.girders.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.DeviceUtils;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.security.antidebugging.AntiDebugging;
import com.albedor.android.girders.security.integrity_check.IntegrityCheck;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class SecurityChecksTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void integrityCheckComparesTheApkWithItsStoredChecksum() throws Exception {
        // The Bouncy Castle provider is added before any IntegrityCheck is built.
        Security.addProvider(new BouncyCastleProvider());
        // the installed APK, as the device has it
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "installed.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // Points the package's sourceDir at this file, so its bytes are what the check reads as
        // the APK.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        // No checksum is stored yet, so the first check reports NA; the next one, with nothing
        // changed, reports OK.
        assertEquals("NA", new IntegrityCheck("pw").getChecksumStatus());
        assertEquals("OK", new IntegrityCheck("pw").getChecksumStatus());
        // After the password change the stored checksum reads back under "new".
        new IntegrityCheck("pw").changePassword("new");
        assertEquals("OK", new IntegrityCheck("new").getChecksumStatus());

        // One changed byte is enough for NOK.
        Files.write(apk.toPath(), new byte[] {1, 2, 4});
        assertEquals("NOK", new IntegrityCheck("new").getChecksumStatus());
        // a wrong password cannot read the stored checksum: a new one is stored
        assertEquals("NA", new IntegrityCheck("other").getChecksumStatus());
        // After deleteChecksumData nothing is stored, so the status is NA again.
        IntegrityCheck check = new IntegrityCheck("other");
        check.deleteChecksumData();
        assertEquals("NA", check.getChecksumStatus());
        // the signature lookup needs a key that is not in the sources (W14): it reports nothing
        assertEquals("", check.getBase64Signature());

        // after an update, the password changes before the new version's checksum is taken
        GirdersApp.getInstance().getSharedPreferencesStorage().storeString("girders.list_item_data_code", "0.9");
        Files.write(apk.toPath(), new byte[] {1, 2, 5});
        new IntegrityCheck("other").changePassword("next");
        assertEquals("NA", new IntegrityCheck("next").getChecksumStatus());
        assertEquals("OK", new IntegrityCheck("next").getChecksumStatus());
    }

    @Test
    public void antiDebuggingFlagsAStalledProcess() throws Exception {
        AntiDebugging antiDebugging = new AntiDebugging();
        antiDebugging.antiDebuggingOn(1000, 1000, 3);
        // 40 steps are 4 s of device time and about 2.4 s of real time.
        run(40);
        assertFalse(antiDebugging.hasDebuggerOnMainThread());
        assertFalse(antiDebugging.hasDebuggerOnCoThread());

        // both threads stand still for ten seconds, as they do at a breakpoint
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        run(40);
        assertTrue(antiDebugging.hasDebuggerOnMainThread());
        assertTrue(antiDebugging.hasDebuggerOnCoThread());
        antiDebugging.antiDebuggingOff();
        // Gives the monitor time to stop before the test ends.
        run(10);
    }

    @Test
    public void antiDebuggingStartsAgainAfterAStop() throws Exception {
        AntiDebugging antiDebugging = new AntiDebugging();
        antiDebugging.antiDebuggingOn(1000, 1000, 3);
        run(20);
        // a start while the stop is still under way takes effect once the stop is done
        antiDebugging.antiDebuggingOff();
        antiDebugging.antiDebuggingOn(1000, 1000, 3);
        run(40);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        run(40);
        assertTrue(antiDebugging.hasDebuggerOnCoThread());

        // a second stop after the monitor has stopped does not hold up the next start
        antiDebugging.antiDebuggingOff();
        run(40);
        antiDebugging.antiDebuggingOff();
        antiDebugging.antiDebuggingOn(1000, 1000, 3);
        run(40);
        assertFalse(antiDebugging.hasDebuggerOnCoThread());
        antiDebugging.antiDebuggingOff();
        run(10);
    }

    @Test
    public void rootedDeviceIsRecognisedByItsBuildTags() {
        ShadowBuild.setTags("release-keys");
        assertFalse(DeviceUtils.isRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(DeviceUtils.isRooted());
    }

    /** Lets the checker's own thread run while the device clock moves on in 100 ms steps. */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(60);
        }
    }
}
