/*
 * Watches call state to block listed or hidden callers and to react when a call ends. The first
 * broadcast registers one static CallStateListener tied to that receiver instance. Every later
 * state change passes through it and updates the ringing, picked, blocked and outgoingStarted
 * flags plus the caller label. On RINGING the caller is checked against the database and the
 * hidden-number setting, and a blocked call is silenced, ended, stored and notified. On IDLE those
 * flags choose the notification, the tracker service is told to stop, and the recent-log or
 * missed-call screen opens unless the call detail package is installed.
 */
package com.dravilix.mobilenumbertrackermap.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.MissedCallScreen;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.RecentCallLogScreen;
import com.dravilix.mobilenumbertrackermap.callblocker.util.ContactNameResolver;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;
import com.dravilix.mobilenumbertrackermap.model.CallLogEntry;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.service.CallTrackerService;

import java.lang.reflect.Method;

/**
 * Call Reciever class listens for call state changes to block unwanted calls
 * and, once a call has ended, shows the recent call log or the missed call
 * screen.
 * 
 */
public class TrackerCallReciever extends BroadcastReceiver {
	private Context context;
	private ITelephony telephony;

	private CallLogDatabase callLogDb;
	private String callLabel;
	private Intent serviceIntent;

	/**
	 * Because this is static, only the first broadcast registers a listener. That listener keeps
	 * using the fields of the receiver instance that created it.
	 */
	static CallStateListener listener;

	private boolean ringing = false;
	/**
	 * The mode is saved on each ring so that setSilent(false) can restore it after a block.
	 */
	private int ringerMode = AudioManager.RINGER_MODE_NORMAL;

	private boolean blocked;

	private boolean outgoingStarted;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The context must be set before the listener is built, because the listener, setSilent
		// and endCall all read it.
		this.context = context;
		// Any failure while opening the database or registering is caught and ignored.
		try {
			callLogDb = new CallLogDatabase(context);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (listener == null) {
				listener = new CallStateListener(this.context);
				telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			Log.v("KM", "onReceive Called");
		} catch (Exception e) {
		}

	}

	/**
	 * True forces silent mode. False restores the mode saved at RINGING, or normal mode if no ring
	 * has been seen.
	 */
	private void setSilent(boolean silent) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (silent) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			audioManager.setRingerMode(ringerMode);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void endCall() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Uses reflection to reach the hidden getITelephony method on the manager's runtime
			// class, makes it accessible and calls endCall on the result. On any failure the stack
			// trace is printed and the call is not ended.
			Class c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony"); //$NON-NLS-1$
			m.setAccessible(true);
			telephony = (ITelephony) m.invoke(tm);
			telephony.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CallStateListener extends PhoneStateListener {

		private boolean picked;
		private String number;
		private long startTime;
		private long endTime;

		public CallStateListener(Context applicationContext) {
			// This writes the outer receiver's context field.
			context = applicationContext;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// A fresh intent is made on every state change. RINGING adds the number and may start
			// the service with it.
			serviceIntent = new Intent(context, CallTrackerService.class);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				outgoingStarted = false;
				// Subtracting startTime, set at OFFHOOK, gives the answered length. For example,
				// OFFHOOK at 10000 and IDLE at 55000 gives 45000 ms, which is under a minute, so
				// an answered unknown caller gets a block prompt.
				endTime = System.currentTimeMillis();
				// An unanswered call from an unknown, unblocked caller gets a block prompt, and
				// any named, unblocked caller gets a missed-call notice. A call answered from an
				// unknown number gets a block prompt when it lasted under one minute.
				if (ringing && !picked) {
					if (callLabel != null && callLabel.equalsIgnoreCase("Unknown") && !blocked)
						AlarmUtilReceiver.notifyBlockPrompt(context, number);
					if (callLabel != null && !callLabel.equalsIgnoreCase("Unknown") && !blocked)
						AlarmUtilReceiver.notifyMissedCall(context, number);
				} else if (ringing && picked && endTime - startTime < DateUtils.MINUTE_IN_MILLIS && callLabel != null
						&& callLabel.equalsIgnoreCase("Unknown") && !blocked) {
					AlarmUtilReceiver.notifyBlockPrompt(context, number);
				}

				// The service is told to stop and learns whether the call was answered and whether
				// it rang.
				if (context != null && serviceIntent != null) {
					Intent rIntent = new Intent(context, CallTrackerService.class);
					rIntent.putExtra("isStopService", true);
					rIntent.putExtra("isPickedCall", picked);
					rIntent.putExtra("isRinging", ringing);
					context.startService(rIntent);
				}
				
				// picked is cleared only here. After an answered call, the recent log opens when
				// the call log is enabled and the detail package is absent.
				if (picked) {
					picked = false;
					try {
						if (!isCallDetailInstalled() && ContactHelper.isCallLogEnabled(context)) {
							Intent calllogintent = new Intent().setClass(context, RecentCallLogScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(calllogintent);
						}
						Log.v("KM", "Calling Call Log");
					} catch (Exception ee) {

					}
				} else if (ringing && !blocked) {
					// A call that was blocked and ended is no missed call.
					ringing = false;
					// The missed-call screen receives the ringing number.
					if (!isCallDetailInstalled()) {
						Intent missedcallintent = new Intent().setClass(context, MissedCallScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra("number", number);
						context.startActivity(missedcallintent);
					}

				}
				// ringing is cleared on every IDLE path, so the next call starts fresh.
				if (ringing) {
					ringing = false;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				picked = true;
				startTime = System.currentTimeMillis();
				// OFFHOOK with no ring before it is an outgoing call. outgoingStarted makes the
				// end ad load once per call and is reset at IDLE.
				if (!ringing&&!outgoingStarted) {
					outgoingStarted = true;
					NativeAdHelper.loadEndAd(context.getApplicationContext());
					Log.e("KM", "Starting outgoing call");
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				ringerMode = am.getRingerMode();
				ringing = true;
				serviceIntent.putExtra("Number", incomingNumber);
				number = incomingNumber;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				if (incomingNumber != null) {
					number = incomingNumber;
				}
				// If the label is not the hidden-number label, the call is blocked when the label
				// or the number is in the named list or the number is on the block list.
				callLabel = ContactNameResolver.getPersonName(context, incomingNumber);
				if (!callLabel.equalsIgnoreCase(context.getString(R.string.chat_call_hidden))) {

					if (callLogDb.hasContactNamed(callLabel) || callLogDb.hasContactNamed(incomingNumber) || callLogDb.isNumberBlocked(incomingNumber)) {
						// Silencing comes first so the ring stops during endCall. The saved mode
						// is then restored before the call is recorded.
						setSilent(true);
						endCall();
						setSilent(false);
						recordAndNotify(incomingNumber);
						blocked = true;
					} else {
						callLabel = ContactNameResolver.getPersonName(context, incomingNumber);
						// An allowed caller starts the tracker service only when the show-map
						// setting is on.
						if (ContactHelper.isShowMapEnabled(context)) {
							context.startService(serviceIntent);
						}
						blocked = false;
					}

				}
				// hidden number: block it when unknown calls are blocked or the
				// number is on the block list
				else {
					// The unknown-block setting is checked before the block list. An allowed
					// hidden caller is labelled unknown and starts the service whatever the
					// show-map setting is.
					if (sp.getBoolean(context.getString(R.string.enable_unknown_block), false)) {
						setSilent(true);
						endCall();
						setSilent(false);
						recordAndNotify(incomingNumber);
						blocked = true;
					} else if (callLogDb.isNumberBlocked(incomingNumber)) {
						setSilent(true);
						endCall();
						setSilent(false);
						recordAndNotify(incomingNumber);
						blocked = true;
					} else {
						callLabel = context.getString(R.string.unknown);
						context.startService(serviceIntent);
						blocked = false;
					}

				}

				break;
			}
		}

		/**
		 * Stores the blocked call with duration 0, outgoing true, the incoming type and the contact
		 * id in the location field. The notification shows the name when known and the number
		 * otherwise.
		 */
		private void recordAndNotify(String incomingNumber) {
			CallLogEntry callLogEntry = new CallLogEntry(incomingNumber, callLabel, System.currentTimeMillis(), 0, true, CallLog.Calls.INCOMING_TYPE, ContactNameResolver.getContactId(context, incomingNumber));
			callLogDb.insertBlockedCall(callLogEntry);
			if(callLabel!=null&&!callLabel.equalsIgnoreCase("Unknown"))
				AlarmUtilReceiver.notifyBlockedCall(context, callLabel);
			else
				AlarmUtilReceiver.notifyBlockedCall(context, incomingNumber);

		}
	}

	/**
	 * True only when the com.dravilix.calldetailscreen package is installed. Any lookup error counts as
	 * not installed.
	 */
	public Boolean isCallDetailInstalled() {
		// Starts true, and only a successful lookup leaves it so.
		Boolean iscallerdetail = true;
		try {
			context.getPackageManager().getPackageInfo("com.dravilix.calldetailscreen", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			iscallerdetail = false;
		} catch (Exception e) {
			iscallerdetail = false;
		}
		return iscallerdetail;
	}
}
