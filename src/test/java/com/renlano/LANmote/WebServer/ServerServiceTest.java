package com.renlano.LANmote.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.renlano.LANmote.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The service follows the CPU lock setting while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    @Test
    public void cpuLockBoxStillReachesTheServiceAfterGarbageCollection() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // An installed app has a signature; the check against the hidden expected value still fails.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0102") };
        Robolectric.setupService(ServerService.class);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        System.gc();
        System.runFinalization();
        AppPrefs.setCpuLock(app, false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
