/*
 * Holds helpers shared across the app: build flags taken from the package name, intents for the
 * dialog activity and for toast broadcasts, and common constants. The flags are separate bits that
 * callers combine with OR and test with AND. Both toast intents use the same action and the "data"
 * extra, and they add "long" only when it is true.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.content.Intent;

public class AppUtils 
{
	public enum RunState {RUNNING, STOPPED, RELOADING}
	
	// Flags derived from the first letter of the last package name segment
	public static int getPackageFlags(Context _ctx)
	{
		int retFlags = 0;
		
		String packageName = _ctx.getPackageName();
		// For example, "com.renlano.LANmote" yields "LANmote"; 'L' adds LITE_FLAG, giving 2 | 8 =
		// 10. A package name ending in '.' leaves an empty segment, and charAt(0) throws.
		String lastCharacter = packageName.substring(packageName.lastIndexOf('.') + 1);
		
		// Each test looks at the same first character, so at most one of EVALUATION, LITE and
		// DEBUG can be set.
		retFlags |= (lastCharacter.charAt(0) == 'E' ? AppUtils.EVALUATION_FLAG : 0);
		retFlags |= (lastCharacter.charAt(0) == 'L' ? AppUtils.LITE_FLAG : 0);
		retFlags |= (lastCharacter.charAt(0) == 'D' ? AppUtils.DEBUG_FLAG : 0);
		
		retFlags |= AppUtils.PAID_FLAG;
		
		return retFlags;
	}
	
	/**
	 * NEW_TASK lets the activity start from a non-activity Context such as a service. NO_HISTORY
	 * and EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recents list. The
	 * text travels in the "message" extra.
	 */
	public static Intent createDialogIntent(Context _ctx, String _data)
	{
		Intent dialogIntent = new Intent();
		dialogIntent.setClass(_ctx, DialogActivity.class);
		
		dialogIntent.putExtra("message", _data);
		
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return dialogIntent;
	}
	
	public static Intent createToastIntent(String msg, boolean isLong)
	{
		Intent i = new Intent();
		i.setAction("com.renlano.LANmote.THREADSAFE_POST_TOAST");
		i.putExtra("data", msg);
		// The "long" extra is left out when false, so a receiver must read it with a default of
		// false.
		if(isLong)
			i.putExtra("long", isLong);
		return i;
	}
	
	public static Intent createVersionToastIntent(boolean _isLong, boolean _isEval)
	{
		Intent i = new Intent();
		i.setAction("com.renlano.LANmote.THREADSAFE_POST_TOAST");
		// The text depends only on _isEval.
		i.putExtra("data", (_isEval ? 
				"EVALUATION VERSION - FOR TESTING PURPOSES ONLY" 
				: " LANmote Lite - If you like it, please purchase the full version "));
		if(_isLong)
			i.putExtra("long", _isLong);
		return i;
		
	}
	
	/**
	 * Each flag is a distinct power of two, so any combination ORs into a unique value, such as 2
	 * | 8 = 10.
	 */
	public static final int EVALUATION_FLAG = 1;
	public static final int LITE_FLAG = 2;
	public static final int DEBUG_FLAG = 4;
	public static final int PAID_FLAG = 8;
	
	public static String usageStatisticsName = "UsageStatistics";
	
	public static String[] uinputPaths = {"/dev/uinput",
			"/android/dev/uinput",
			"/dev/input/uinput",
			"/dev/misc/uinput"};

}
