package com.dravilix.mobilenumbertrackermap.calllog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravilix.mobilenumbertrackermap.broadcastreceiver.AlarmUtilReceiver;

import java.util.Calendar;

public class AlarmScheduler {
	
	
	public static void scheduleWeeklyAlarm(Context context)
	{
	    long ONE_MINUTE = 60 * 1000;
		// Request code 901 plus an intent for the same receiver yields a matching PendingIntent,
		// which is what lets the cancel below remove an earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 901,
		           new Intent(context, AlarmUtilReceiver.class), 0);
		 
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// drop any previously scheduled alarm
		am.cancel(pi);
		 
		// determine current time and add seven days to it
		Calendar cal = Calendar.getInstance();
		long firstTime = cal.getTimeInMillis();
		// 10080 minutes is 7 days: 60,000 ms times 10080 is 604,800,000 ms.
		firstTime += ( ONE_MINUTE * 10080 ); // Add 7 days
		
		// When notifications are off, the old alarm stays cancelled and no new one is set.
		if(ContactHelper.isNotificationEnabled(context))
		 {
		   // fire the broadcast 
		   am.set(AlarmManager.RTC_WAKEUP, firstTime, pi);
		 }
	}

}
