/*
 * Builds and posts the app's notifications. Each alarm brings a weekly review reminder and then
 * schedules the next alarm, and calls bring notices for a blocked call, a block prompt and a
 * missed call. All four use the launcher icon, the default notification sound and auto-cancel, and
 * each posts under the hash of its text as the notification id. A second notice with the same text
 * replaces the first instead of stacking. The prompt and missed-call notices open the splash
 * screen with the number, any name and circle found, and a Screen name under extra_outside_intent.
 */
package com.dravilix.mobilenumbertrackermap.broadcastreceiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerSplashScreen;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedCallLogListActivity;
import com.dravilix.mobilenumbertrackermap.calllog.AlarmScheduler;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.calllog.Screen;

/**
 * Receives the scheduled alarm, shows the weekly review notification and
 * schedules the alarm again. Also builds the call related notifications.
 * 
 */
public class AlarmUtilReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The reminder is shown before the next alarm is armed, so each firing gives one reminder
		// and schedules the next one.
		notifyReviewPastWeek(context);
		AlarmScheduler.scheduleWeeklyAlarm(context);
	}

	

	@SuppressLint("NewApi")
	public static void notifyBlockedCall(final Context context, String name) {
		String title = context.getString(R.string.app_name);
		// The parts are joined with no added spaces, so the spacing comes from the string
		// resources.
		final String text = context.getString(R.string.recently_incoming_call_from) + name + context.getString(R.string.is_blocked);
		int icon = R.drawable.ic_launcher;
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(icon).setAutoCancel(true).setContentTitle(title).setContentText(text);
		builder.getNotification().flags = Notification.FLAG_AUTO_CANCEL;
		builder.setSound(uri);
		Intent resultIntent = new Intent(context,BlockedCallLogListActivity.class);
		// The request code is the text hash, so repeat blocks from the same name share one
		// PendingIntent and one notification slot. Flag 0 keeps an existing PendingIntent rather
		// than replacing it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, text.hashCode(), resultIntent, 0);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(text.hashCode(), builder.build());

	}

	@SuppressLint("NewApi")
	public static void notifyReviewPastWeek(final Context context) {
		final String text = context.getString(R.string.review_past_week);
		// Fixed request code 901 with FLAG_CANCEL_CURRENT means each reminder cancels and replaces
		// the earlier PendingIntent under that code.
		PendingIntent pIntent = PendingIntent.getActivity(context, 901, new Intent(context, TrackerSplashScreen.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification.Builder builder = new Notification.Builder(context);
		int icon = R.drawable.ic_launcher;
		builder.setContentIntent(pIntent).setSmallIcon(icon).setAutoCancel(true).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text);
		builder.getNotification().flags = Notification.FLAG_AUTO_CANCEL;
		builder.setSound(uri);
		// With the call log enabled, the content intent is swapped for one keyed by the text hash
		// with flag 0. Both open the splash screen.
		if (ContactHelper.isCallLogEnabled(context)) {
			Intent resultIntent = new Intent(context, TrackerSplashScreen.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, text.hashCode(), resultIntent, 0);
			builder.setContentIntent(pendingIntent);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(text.hashCode(), builder.build());

	}

	@SuppressLint("NewApi")
	public static void notifyBlockPrompt(final Context context, String number) {
		String title = context.getString(R.string.app_name);
		String text = context.getString(R.string.block_number) + " " + number + "? " + context.getString(R.string.easily_block_unwanted_calls);
		MobileInfo mobileInfo = new MobileInfo();
		// Lookup runs only for numbers of ten or more characters. Null or shorter numbers keep the
		// empty MobileInfo, and the checks below also allow a null lookup result.
		if (number != null && number.length() >= 10) {
			mobileInfo = ContactHelper.lookupContactInfo(context, number);
		}
		int icon = R.drawable.ic_launcher;
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(icon).setAutoCancel(true).setContentTitle(title).setContentText(text);
		builder.getNotification().flags = Notification.FLAG_AUTO_CANCEL;
		builder.setSound(uri);
		Intent resultIntent = new Intent(context, TrackerSplashScreen.class);
		// The number is always added, while name and circle are added only when the lookup
		// supplied them.
		resultIntent.putExtra("phoneNumber", number);
		if (mobileInfo != null && mobileInfo.getContactName() != null)
			resultIntent.putExtra("name", mobileInfo.getContactName());
		if (mobileInfo != null && mobileInfo.getTelCircle() != null)
			resultIntent.putExtra("location", mobileInfo.getTelCircle());
		// The Screen value travels as its string name.
		resultIntent.putExtra("extra_outside_intent", Screen.BLOCKCONFIRMATION.toString());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The text includes the number, so different numbers get separate notifications and a
		// repeat from the same number replaces the earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, text.hashCode(), resultIntent, 0);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(text.hashCode(), builder.build());

	}

	public static void notifyMissedCall(final Context context, String number) {
		String title = context.getString(R.string.app_name);
		MobileInfo mobileInfo = new MobileInfo();
		if (number != null && number.length() >= 10) {
			mobileInfo = ContactHelper.lookupContactInfo(context, number);
		}
		// The text starts from the number and is rebuilt with the contact name when one was found.
		// For example, a null number gives "Received missed call by  null. Checkout call details."
		StringBuilder text = new StringBuilder("Received missed call by  ");
		text.append(number);
		text.append(". ");
		text.append("Checkout call details.");
		if (mobileInfo != null && mobileInfo.getContactName() != null) {
			text = new StringBuilder("Received missed call by  ");
			text.append(mobileInfo.getContactName());
			text.append(". ");
			text.append("Checkout call details.");
		}

		int icon = R.drawable.ic_launcher;
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(icon).setAutoCancel(true).setContentTitle(title).setContentText(text);
		builder.getNotification().flags = Notification.FLAG_AUTO_CANCEL;
		builder.setSound(uri);
		Intent resultIntent = new Intent(context, TrackerSplashScreen.class);
		resultIntent.putExtra("phoneNumber", number);
		if (mobileInfo != null && mobileInfo.getContactName() != null)
			resultIntent.putExtra("name", mobileInfo.getContactName());
		if (mobileInfo != null && mobileInfo.getTelCircle() != null)
			resultIntent.putExtra("location", mobileInfo.getTelCircle());
		resultIntent.putExtra("extra_outside_intent", Screen.CALLERDETAIL.toString());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id is the hash of the final text, so it follows whichever of name or number is
		// shown.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, text.toString().hashCode(), resultIntent, 0);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(text.toString().hashCode(), builder.build());

	}

}
