/*
 * Runs a license check through the licensing library, reporting the outcome to a LicenseListener.
 * It keeps two counters in the default SharedPreferences: "rslc" counts runs since the last
 * successful check, and "ulrc" counts runs allowed without a license. shouldCheckLicense asks for
 * a check once rslc exceeds checkInterval, and shouldAllowUnlicensedRun allows a run while ulrc
 * stays at or below unlicensedRunLimit. A successful result resets both counters. Callers
 * construct an instance with a listener, then call checkLicense.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;
import com.google.android.vending.licensing.l;

import java.util.Random;

public class LicenseChecker
{
	/**
	 * A check becomes due once "rslc" exceeds 50, that is, after 51 increments following a reset.
	 */
	private static int checkInterval = 50;
	/**
	 * Unlicensed runs are allowed for counts 0 through 10, which makes eleven in all.
	 */
	private static int unlicensedRunLimit = 10;
	private e callback;	
	private int licenseFlags;
	private Context context;
	private d licenseChecker;
	private LicenseListener listener;
	private byte[] nonce = new byte[20];
	
	public interface LicenseListener
	{
		public void onLicensed();
		public void onError(int _errorCode);
		public void onDenied();
	}
	
	public LicenseChecker(Context _context, LicenseListener _listener)
	{
		context = _context;
		listener = _listener;
		licenseFlags = AppUtils.getPackageFlags(context);
		
		Random nonceRandom = new Random();
		// The seed is the uptime plus an offset from 0 to 99, and the 20 nonce bytes are filled
		// once per instance.
		nonceRandom.setSeed(SystemClock.elapsedRealtime() + nonceRandom.nextInt(100));
		nonceRandom.nextBytes(nonce);
	}
	
	public static void incrementCheckCounter(Context _ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		// When the key is absent it defaults to 51 and is stored as 52, so a check stays due until
		// resetCheckCounter runs.
		int resetLatencyCount = prefs.getInt("rslc", checkInterval + 1);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("rslc", ++resetLatencyCount);
		e.commit();
	}
	
	public static boolean shouldCheckLicense(Context _ctx)
	{
		int flags = AppUtils.getPackageFlags(_ctx);
		
		// Builds whose package segment starts with 'E' or 'L' never check.
		if((flags & (AppUtils.EVALUATION_FLAG | AppUtils.LITE_FLAG)) != 0)
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		// An absent counter reads as 52, which is above 50, so a check is due on first use.
		int resetLatencyCount = prefs.getInt("rslc", checkInterval + 2);
		
		if(resetLatencyCount > checkInterval)
		{
			if((flags & AppUtils.PAID_FLAG) == 0)
				Log.i("LANmote", "shouldcheck");
			return true;
		}
		else
		{
			if((flags & AppUtils.PAID_FLAG) == 0)
				Log.i("LANmote", "shouldNOTcheck " + String.valueOf(resetLatencyCount));
			return false;
		}
	}
	
	public static void resetCheckCounter(Context _ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("rslc", 0);
		e.commit();
	}
	
	public static void resetUnlicensedRuns(Context _ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("ulrc", 0);
		e.commit();
	}
	
	public static int getRemainingUnlicensedRuns(Context _ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		int unlicensedRuns = prefs.getInt("ulrc", 0);
		// Adding 1 keeps this above zero exactly while shouldAllowUnlicensedRun returns true: 0
		// runs leaves 11, 10 runs leaves 1, and 11 runs leaves 0.
		int remaining = unlicensedRunLimit - unlicensedRuns + 1;
		return remaining;
	}
	
	public static void incrementUnlicensedRuns(Context _ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		int unlicensedRuns = prefs.getInt("ulrc", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("ulrc", ++unlicensedRuns);
		e.commit();
	}
	
	public static boolean shouldAllowUnlicensedRun(Context _ctx)
	{
		int flags = AppUtils.getPackageFlags(_ctx);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		int unlicensedRuns = prefs.getInt("ulrc", 0);
		
		if((flags & AppUtils.PAID_FLAG) == 0)
			Log.i("LANmote", "unlicensedRunsCount " + String.valueOf(unlicensedRuns));
		
		if(unlicensedRuns > unlicensedRunLimit)
		{
			if((flags & AppUtils.PAID_FLAG) == 0)
				Log.i("LANmote", "shouldNOTexcuse");
			return false;
		}
		else
		{
			if((flags & AppUtils.PAID_FLAG) == 0)
				Log.i("LANmote", "shouldexcuse");
			return true;
		}
	}
	
	private class LicenseCallback implements e 
	{
        // licence allowed
        @Override
        public void a(int reason)
        {
        	// Resetting both counters puts the next check 51 increments away and restores the full
        	// unlicensed allowance.
        	resetCheckCounter(context);
        	LicenseChecker.resetUnlicensedRuns(context);
    		Log.i("LANmote", "License Verified!");
    		
    		listener.onLicensed();
        }

        // licence not allowed
        @Override
        public void b(int reason)
        {
            Log.i("LANmote", "r " + String.valueOf(reason));
            
            if((licenseFlags & AppUtils.PAID_FLAG) == 0)
            {
            	Log.i("LANmote", "denied");
            }
            
            // When PAID_FLAG is set the listener gets onDenied, otherwise onLicensed; c follows
            // the same pattern with onError.
            if((licenseFlags & AppUtils.PAID_FLAG) == 0)
            	listener.onLicensed();
            else
            	listener.onDenied();
        }

        // licence check failed
        @Override
        public void c(int errorCode)
        {
        	Log.i("LANmote", "e " + String.valueOf(errorCode));
            
            if((licenseFlags & AppUtils.PAID_FLAG) == 0)
            	listener.onLicensed();
            else
            	listener.onError(errorCode);           
        }
    }
	
	public void checkLicense()
	{
		// A new callback and checker are built on each call and kept in fields, with the nonce,
		// the package name and ANDROID_ID passed into their constructors.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        callback = new LicenseCallback();
        licenseChecker = new d(context, new l(context, new a_2(
                nonce, context.getPackageName(), deviceId)), "YOUR_LICENSE_PUBLIC_KEY");
        licenseChecker.a(callback);
	}
}
