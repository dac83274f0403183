/*
 * Checks three preference-backed rules through AppPrefs, LicenseChecker and AppUtils on
 * Robolectric's application context, which starts each test with no stored values.
 */
package com.renlano.LANmote;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules the jobs rest on: the daily check, the licence counters and the Lite build's checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void checkIsDueOnceADayHasPassed() {
        // With no last check time stored yet, a check counts as due.
        assertTrue(AppPrefs.isCheckDue(app));
        AppPrefs.setLastCheckTime(app, new Date());
        assertFalse(AppPrefs.isCheckDue(app));
        // 25 hours back is more than a day, so the check is due again.
        AppPrefs.setLastCheckTime(app, new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertTrue(AppPrefs.isCheckDue(app));
    }

    @Test
    public void unlicensedRunsAreCountedUpToTheLimit() {
        // A fresh count leaves 11 runs. Ten increments leave one, which is still allowed, and the
        // eleventh leaves none.
        assertEquals(11, LicenseChecker.getRemainingUnlicensedRuns(app));
        for (int i = 0; i < 10; i++)
            LicenseChecker.incrementUnlicensedRuns(app);
        assertTrue(LicenseChecker.shouldAllowUnlicensedRun(app));
        LicenseChecker.incrementUnlicensedRuns(app);
        assertFalse(LicenseChecker.shouldAllowUnlicensedRun(app));
        LicenseChecker.resetUnlicensedRuns(app);
        assertTrue(LicenseChecker.shouldAllowUnlicensedRun(app));
    }

    @Test
    public void liteBuildNeverChecksTheLicence() {
        // Masking with LITE_FLAG gives the flag back only when that bit is set, so these checks
        // run as the Lite build.
        assertEquals(AppUtils.LITE_FLAG, AppUtils.getPackageFlags(app) & AppUtils.LITE_FLAG);
        // Reset first so that the 60 increments start from zero.
        LicenseChecker.resetCheckCounter(app);
        for (int i = 0; i < 60; i++)
            LicenseChecker.incrementCheckCounter(app);
        assertFalse(LicenseChecker.shouldCheckLicense(app));
    }
}
