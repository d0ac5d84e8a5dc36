/*
 * Schedules a single wake-up broadcast to AlarmUtilReceiver one week from now, replacing any
 * earlier one.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.dravilix.mobilenumbertrackermap.broadcastreceiver.AlarmUtilReceiver;

import java.util.Calendar;

public class AlarmScheduler {
	
	
	public static void scheduleWeeklyAlarm(Context context)
	{
		// The fixed request code 901 and the same Intent make this match the earlier
		// PendingIntent, which lets cancel remove it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 901,
		           new Intent(context, AlarmUtilReceiver.class), 0);
		 
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// drop any previously scheduled alarm
		am.cancel(pi);
		 
		// determine current time and add seven days to it
		Calendar cal = Calendar.getInstance();
		long firstTime = cal.getTimeInMillis();
		firstTime += DateUtils.WEEK_IN_MILLIS;
		
		// Cancel has already run, so with notifications off the call only clears the pending
		// alarm.
		if(ContactHelper.isNotificationEnabled(context))
		 {
		   // fire the broadcast 
		   am.set(AlarmManager.RTC_WAKEUP, firstTime, pi);
		 }
	}

}
