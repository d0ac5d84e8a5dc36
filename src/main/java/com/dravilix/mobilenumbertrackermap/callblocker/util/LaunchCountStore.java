package com.dravilix.mobilenumbertrackermap.callblocker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LaunchCountStore {

	/**
	 * commit() writes synchronously, so a read right after this call sees
	 * the new value.
	 */
	public static void setLaunchCount(Context context, int launchCount)
	{
		SharedPreferences settings = context.getSharedPreferences( "pref", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("launchcount", launchCount);
		editor.commit();
	}

	public static int getLaunchCount(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences( "pref", Context.MODE_PRIVATE );
		// Returns 0 until a count has been stored.
		return settings.getInt("launchcount",0);
	}

}
