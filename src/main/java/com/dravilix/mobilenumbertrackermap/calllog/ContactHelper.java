/*
 * Resolves a phone number to a MobileInfo holding contact name, carrier and circle, and reads and
 * writes three on/off preferences. Both lookup entry points parse the number with libphonenumber
 * using US as the default region and branch on the result: US numbers go to the database by area
 * code, Indian numbers go to the database by a four-digit series, and all others go to the offline
 * geocoder and carrier mapper. The preference methods share one private SharedPreferences file
 * named after the app_name string.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.PhoneLookup;

import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.database.NumberTrackerDatabase;

import java.util.Locale;

public class ContactHelper {

	/**
	 * Queries contacts for the name first, then fills carrier data; returns null, not a
	 * MobileInfo, when the contacts query gives no open cursor.
	 */
	public static MobileInfo lookupContactInfo(Context context, String number) {
		MobileInfo mbnInfo = new MobileInfo();
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
		PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));

		Cursor phoneCursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME,
						BaseColumns._ID }, null, null, null);
		try {

			// no usable contacts result
			if (phoneCursor == null || phoneCursor.isClosed()) {
				return null;
			}

			// If several contacts match, each row overwrites the name, so the last row's name is
			// kept.
			if (phoneCursor.moveToFirst()) {
				do {
					phoneCursor.getString(phoneCursor
							.getColumnIndex(BaseColumns._ID));
					String name = phoneCursor.getString(phoneCursor
							.getColumnIndex(PhoneLookup.DISPLAY_NAME));
					if (name != null)
						mbnInfo.setContactName(name);
				} while (phoneCursor.moveToNext());
			}

			if (phoneCursor != null && !phoneCursor.isClosed()) {
				phoneCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even when the contacts step threw, since that exception is caught above; a parse
		// failure here leaves the carrier fields unset but still returns the object.
		try {
			Phonenumber.PhoneNumber phoneNumberProto = util.parse(number, "US");
			String regionCode = util.getRegionCodeForNumber(phoneNumberProto);
			// When the formatted number reads like "(212) 555-1234", substring(1, 4) yields "212",
			// the area code passed to the database.
			if (regionCode.equals("US")) {
				mbnInfo = lookupCarrierInfo(
						util.formatInOriginalFormat(phoneNumberProto, regionCode).substring(1, 4),
						mbnInfo, context);
			} else if (regionCode.equals("IN")) {
				mbnInfo = lookupIndianCarrierInfo(number, mbnInfo, context);
			} else {
				mbnInfo = fillCarrierInfo(geocoder, carrierMapper, mbnInfo,
						phoneNumberProto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The raw input is stored, not the parsed or formatted form.
		mbnInfo.setNumber(number);

		return mbnInfo;
	}

	/**
	 * Uses the same carrier branching as lookupContactInfo but skips the contacts query; the
	 * number is not stored in the result, and a parse error returns an empty MobileInfo.
	 */
	public static MobileInfo lookupInfoByNumber(String number, Context context) {
		MobileInfo mbnInfo = new MobileInfo();
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
		PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumberProto = util.parse(number, "US");
			String regionCode = util.getRegionCodeForNumber(phoneNumberProto);
			if (regionCode.equals("US")) {
				mbnInfo = lookupCarrierInfo(
						util.formatInOriginalFormat(phoneNumberProto, regionCode).substring(1, 4),
						mbnInfo, context);
			} else if (regionCode.equals("IN")) {
				mbnInfo = lookupIndianCarrierInfo(number, mbnInfo, context);
			} else {
				mbnInfo = fillCarrierInfo(geocoder, carrierMapper, mbnInfo,
						phoneNumberProto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mbnInfo;
	}

	public static MobileInfo fillCarrierInfo(PhoneNumberOfflineGeocoder geocoder,
			PhoneNumberToCarrierMapper carrierMapper, MobileInfo mbnInfo,
			Phonenumber.PhoneNumber phoneNumberProto) {
		// Both lookups give English text, and either may be an empty string when the library has
		// no data for the number.
		mbnInfo.setTelCircle(geocoder.getDescriptionForNumber(phoneNumberProto, Locale.ENGLISH));
		mbnInfo.setCarrier(carrierMapper.getNameForNumber(phoneNumberProto, Locale.ENGLISH));
		return mbnInfo;
	}

	public static MobileInfo lookupCarrierInfo(String areaCode,
			MobileInfo mbnInfo, Context context) {

		return NumberTrackerDatabase.getInstance(context)
				.fillUsCanadaInfo(areaCode, mbnInfo);
	}

	public static MobileInfo lookupIndianCarrierInfo(String number,
			MobileInfo mbnInfo, Context context) {
		// Only numbers starting with "+91" are looked up; all others are returned unchanged. A
		// number shorter than three characters throws here, which the callers' try blocks catch.
		String substring = number.substring(0, 3);

		if (substring != null && substring.equals("+91")) {

			// A length over 13 treats the fourth character as a separator: "+91 9876543210" (14
			// chars) gives substring(4, 8) = "9876", while "+919876543210" (13 chars) gives
			// substring(3, 7) = "9876".
			if (number.length() > 13) {

				substring = number.substring(4, 8);
			}

			else {

				substring = number.substring(3, 7);
			}
			mbnInfo = NumberTrackerDatabase.getInstance(context).fillIndiaInfo(
					substring, mbnInfo);
		}

		return mbnInfo;
	}

	/**
	 * Reads true until setNotificationEnabled stores a value; AlarmScheduler checks it before
	 * setting the alarm.
	 */
	public static boolean isNotificationEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return pref.getBoolean("notification", true);
	}

	/**
	 * commit writes synchronously, so the next read already sees the new value.
	 */
	public static void setNotificationEnabled(Context context, boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("notification", enabled);
		editor.commit();
	}

	/**
	 * Like the other flags, an unset key reads as true.
	 */
	public static boolean isShowMapEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return pref.getBoolean("showmap", true);
	}

	public static void setShowMapEnabled(Context context, boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("showmap", enabled);
		editor.commit();
	}

	public static boolean isCallLogEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return pref.getBoolean("callLog", true);
	}

	public static void setCallLogEnabled(Context context, boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("callLog", enabled);
		editor.commit();
	}

}
