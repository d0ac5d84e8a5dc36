package com.dravilix.mobilenumbertrackermap.contacts.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsHelper {

	private static final String displayNameColumn, photoColumn;

	static {

		// API 11 and later read the primary display name and the photo URI column. Older releases
		// use the lookup display name and the photo row id.
		displayNameColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Data.DISPLAY_NAME_PRIMARY
				: ContactsContract.PhoneLookup.DISPLAY_NAME;

		photoColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.PHOTO_URI
				: ContactsContract.Contacts.PHOTO_ID;

	}

	/**
	 * Loads all contacts that have a phone number, sorted by display name.
	 */
	public static List<ContactInfo> getAllContacts(final Context context) {

		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		ContactInfo contactInfo;
		ContentResolver contentResolver = context.getContentResolver();

		// Upper-casing the name in ORDER BY makes the sort case-insensitive.
		Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "UPPER ("
				+ displayNameColumn + ") ASC");

		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = cursor.getString(cursor.getColumnIndex(displayNameColumn));
				int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

				if (hasPhoneNumber > 0) {

					contactInfo = new ContactInfo();
					// The contact id goes in the email field and the name in the name field, so
					// readers of these ContactInfo objects must use those fields.
					contactInfo.setEmail(contactId);
					contactInfo.setName(contactName);

					contactInfo.setStarred(false);
					try {

						// Uri.parse throws NullPointerException on a null string, so contacts
						// without a photo get a null photo URI.
						contactInfo.setPhotoUri(Uri.parse(cursor.getString(cursor.getColumnIndex(photoColumn))));

					} catch (NullPointerException e) {
						contactInfo.setPhotoUri(null);
					}

					contacts.add(contactInfo);
				}
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}

		// filterContacts returns its input as is, so every contact with a phone number is kept.
		contacts = filterContacts(context, contacts);

		return contacts;
	}

	public static List<ContactInfo> filterContacts(Context context, List<ContactInfo> list) {
			return list;
	}

	/**
	 * Returns the URI of the first contact matching the number, from which the image loader reads
	 * its photo, or null when none matches.
	 */
	public static Uri lookupContactUri(final Context context, final String phoneNumber) {

		Uri uriPerson = null;
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {
						displayNameColumn, ContactsContract.PhoneLookup._ID }, null, null, null);

		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

			uriPerson = getContactPhotoUri(context,
					cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return uriPerson;

	}

	/**
	 * The photo-row query is closed without being read. The result is the contact's URI, from
	 * which the image loader reads its photo, whether or not a photo row exists, and null only if
	 * the query throws.
	 */
	public static Uri getContactPhotoUri(final Context context, final long contactId) {

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor;
		try {
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID
					+ "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		return person;

	}

	/**
	 * When a contact has several numbers, the last one in cursor order wins. Returns null when it
	 * has none.
	 */
	public static String getPhoneNumberByContactId(final Context context, final String contactId) {

		String phoneNumber = null;

		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (cursor != null && !cursor.isClosed()) {
			while (cursor.moveToNext()) {

				phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			}

		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}

		return phoneNumber;

	}

	/**
	 * A number with no '+' anywhere gets the +1 country code prefix, e.g. "5551234567" becomes
	 * "+15551234567". Null passes through.
	 */
	public static String normalizeNumber(String number) {

		return (number == null || number.contains("+")) ? number : "+1" + number;
	}

}
