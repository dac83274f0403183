/*
 * Starts ServerService under Robolectric and checks two of its reactions. A write-settings
 * broadcast makes it open the system screen for that permission. Turning the CPU lock preference
 * off releases the wake lock it took on start.
 */
package com.renlano.LANmote.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.renlano.LANmote.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** The service answers its broadcasts and follows the CPU lock setting while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signed() {
        PackageManager pm = app.getPackageManager();
        // An installed app has a signature; the check against the hidden expected value still fails.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0102") };
    }

    @Test
    public void writeSettingsRequestOpensTheSettingsScreen() {
        Robolectric.setupService(ServerService.class);
        app.sendBroadcast(new Intent("com.renlano.LANmote.SETTINGS_WRITE_PERMISSION"));
        // The receiver runs on the main looper, so the activity is only started once queued work
        // has been idled.
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cpuLockBoxStillReachesTheServiceAfterGarbageCollection() {
        Robolectric.setupService(ServerService.class);
        // With fresh preferences, starting the service already holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Collection runs between the start and the preference change, so the release below only
        // happens if whatever carries the change to the service is still strongly reachable.
        System.gc();
        System.runFinalization();
        AppPrefs.setCpuLock(app, false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
