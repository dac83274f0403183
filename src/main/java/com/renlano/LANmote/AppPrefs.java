/*
 * Keeps the app's settings in the default SharedPreferences, with one static setter and one static
 * getter per key; every call looks the preferences up again from the given Context, so the class
 * holds no state of its own. Most setters write with commit(), which blocks until the change is
 * saved; setKeyboardMode, setShowTouches and setShouldRestoreShowTouches use apply(), which
 * updates memory at once and saves in the background. Getters supply a default when a key was
 * never written. isCheckDue and getLastCheckTime read back the timestamp that setLastCheckTime
 * stores as epoch milliseconds.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class AppPrefs
{
	public static void setKeyfileVersion(Context _ctx, int _version)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putInt("keyfileVersion", _version);
		e.commit();
	}
	
	public static void setLastIp(Context _ctx, String _ip)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putString("lastIp", _ip);
		e.commit();
	}
	
	/**
	 * A null date throws NullPointerException at getTime(), before anything is written.
	 */
	public static void setLastCheckTime(Context _ctx, Date _lastCheckTime)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putLong("lastCheckTime", _lastCheckTime.getTime());
		e.commit();
	}
	
	public static void setBootStart(Context _ctx, boolean _val)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("bootStart", _val);
		e.commit();
	}
	
	/**
	 * The value comes before the Context here, as in setWidgetQr, setWidgetUrl and setDebug.
	 */
	public static void setWidgetNormal(boolean _val, Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("widgetNormal", _val);
		e.commit();
	}
	
	public static boolean isBootStart(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("bootStart", false);
	}
	
	public static void setTcpPort(Context _ctx, int _port)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putInt("tcpPort", _port);
		e.commit();
	}
	
	/**
	 * The key "lastIPandHost" is spelled differently from "lastIp"; getLastIpAndHost must use the
	 * same spelling.
	 */
	public static void setLastIpAndHost(Context _ctx, String _ip)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putString("lastIPandHost", _ip);
		e.commit();
	}
	
	public static void setCpuLock(Context _ctx, boolean _val)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("cpuLock", _val);
		e.commit();
	}
	
	public static void setWidgetQr(boolean _val, Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("widgetQR", _val);
		e.commit();
	}
	
	public static boolean isCpuLock(Context _ctx)
	{
		// The default is true, so CPU locking is on until someone stores false.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("cpuLock", true);
	}
	
	public static String getLastIp(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getString("lastIp", "");
	}
	
	public static void setKeyboardMode(Context _ctx, String _keyboardMode)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putString("keyboardMode", _keyboardMode);
		e.apply();
	}
	
	/**
	 * The value lives under the key "isRun", which isRunning reads with a default of false.
	 */
	public static void setRunning(Context _ctx, boolean _isRunning)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("isRun", _isRunning);
		e.commit();
	}
	
	public static void setWidgetUrl(boolean _val, Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("widgetURL", _val);
		e.commit();
	}
	
	public static void setAltPointer(Context _ctx, boolean _val)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("altPointer", _val);
		e.commit();
	}
	
	public static void setDebug(boolean _val, Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("debug", _val);
		e.commit();
	}
	
	public static boolean isRunning(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("isRun", false);
	}
	
	/**
	 * isFirstRun defaults to true, so the first run is reported until this is called once.
	 */
	public static void markNotFirstRun(Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("isFirstRun", false);
		e.commit();
	}
	
	public static void setShowTouches(Context _ctx, boolean _val)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("showTouches", _val);
		e.apply();
	}
	
	/**
	 * The key starts with a capital S, and isRestoreShowTouches reads the same spelling; keys are
	 * case-sensitive.
	 */
	public static void setShouldRestoreShowTouches(Context _ctx, boolean _val)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("ShouldRestoreShowTouches", _val);
		e.apply();
	}
	
	public static boolean isFirstRun(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("isFirstRun", true);
	}

	public static int getKeyfileVersion(Context _ctx)
	{
		// Returns -1 when no version was ever stored, so callers can tell that case from any real
		// version.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getInt("keyfileVersion", -1);
	}

	public static int getRootMode(Context _ctx)
	{
		// Returns -1 when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getInt("rootMode", -1);
	}

	public static int getTcpPort(Context _ctx)
	{
		// Returns 9999 until setTcpPort stores another value, and again after clearTcpPort.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getInt("tcpPort", 9999);
	}

	/**
	 * Removing the key, rather than writing 9999, lets getTcpPort fall back to its default.
	 */
	public static void clearTcpPort(Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor e = p.edit();
		e.remove("tcpPort");
		e.commit();
	}

	public static boolean isAltPointer(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("altPointer", false);
	}

	public static String getLastIpAndHost(Context _ctx)
	{
		// Returns null when absent, unlike getLastIp, so callers must check for null.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getString("lastIPandHost", null);
	}

	/**
	 * Due when no check was ever recorded, or when now is strictly later than the last check plus
	 * one calendar day in the default time zone. For example, after a check at 10:00, it is not
	 * due at 09:59 the next day but is due at 10:01.
	 */
	public static boolean isCheckDue(Context _ctx)
	{
		Date lastCheckTime = getLastCheckTime(_ctx);
		if(lastCheckTime == null) return true;
		
		Calendar lastCheckCalendar = Calendar.getInstance();
		lastCheckCalendar.setTime(lastCheckTime);
		lastCheckCalendar.add(Calendar.DAY_OF_YEAR, 1);
		Calendar currentCalendar = Calendar.getInstance();
		
		return currentCalendar.after(lastCheckCalendar);
	}

	public static Date getLastCheckTime(Context _ctx)
	{
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(_ctx);
		long lastCheckTimeMillis = p.getLong("lastCheckTime", -1);
		
		// Both the default -1 and a stored 0 or negative value count as "never checked" and yield
		// null, which isCheckDue treats as due.
		if(lastCheckTimeMillis > 0)
		{
			Calendar lastCheckCalendar = Calendar.getInstance();
			lastCheckCalendar.setTimeInMillis(lastCheckTimeMillis);
			return lastCheckCalendar.getTime();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Index 0 is the normal widget, 1 is QR and 2 is URL, matching setWidgetNormal, setWidgetQr
	 * and setWidgetUrl; callers rely on this order.
	 */
	public static boolean[] getWidgetFlags(Context _ctx)
	{
		boolean[] widgetFlags = new boolean[3];

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(_ctx);
		widgetFlags[0] = p.getBoolean("widgetNormal", false); //normal
		widgetFlags[1] = p.getBoolean("widgetQR", false); //qr
		widgetFlags[2] = p.getBoolean("widgetURL", false); //url

		return widgetFlags;
	}

	public static boolean isDebug(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("debug", false);
	}

	public static String getKeyboardMode(Context _ctx)
	{
		// Until setKeyboardMode is called, this default text is returned; callers comparing modes
		// must match it exactly.
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getString("keyboardMode", "Send text on key press");
	}

	public static boolean isShowTouches(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("showTouches", false);
	}

	public static boolean isRestoreShowTouches(Context _ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean("ShouldRestoreShowTouches", false);
	}
}
