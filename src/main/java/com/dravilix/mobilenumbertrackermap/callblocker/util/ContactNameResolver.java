/*
 * Looks up a phone number in the device contacts provider through the PhoneLookup filter URI and
 * returns a contact name, a contact id, or a bundle of contact details. Each method runs its own
 * query, reads only the first matching row and closes the cursor in a finally block, so no state
 * is shared between calls. Each method has its own fallbacks for a null number, no match and a
 * thrown exception: the name lookup gives "Unknown", the id lookup gives "-1" or "0", and the
 * details lookup gives the number itself or a hidden-caller string resource.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.dravilix.mobilenumbertrackermap.R;

public class ContactNameResolver {

    private static final String[] CONTACT_PROJECTION =  new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

	/**
	 * The number is passed through Uri.encode before being appended as a path segment, so
	 * characters other than letters, digits and a few unreserved marks are percent-encoded and
	 * cannot split the URI.
	 */
	public static String getPersonName( Context context, String phoneNum )
	{
        String name = "Unknown";
        if(phoneNum != null){
            Cursor contactLookup = null;
            try {
                contactLookup = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
                        Uri.encode(phoneNum)), new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
                // The null, closed and count checks all run before moveToFirst, so an empty result
                // falls to the else branch. When several contacts share the number, only the first
                // row is used.
                if (contactLookup != null && !contactLookup.isClosed() && contactLookup.getCount() > 0 && contactLookup.moveToFirst()) {
                    name = contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                } else {
                    name = "Unknown";
                }
            } catch (Exception e) {
                Log.e("contacts", "getPersonName error: Phone number = "+phoneNum, e);
                name = "Unknown";
            }
            finally{
                // Runs on every path, including after an exception, so the cursor is released
                // exactly once.
                if(contactLookup != null && !contactLookup.isClosed())
                    contactLookup.close();
            }
        }
        // Logs the final name at error level on every call, including the "Unknown" fallback.
        Log.e("check","contact "+name);
        return name;
	}



    /**
     * Returns "-1" when the number is null or the query throws, "0" when the query yields no
     * cursor or no row, and otherwise the contact's _ID as text. This lets callers tell a failed
     * lookup apart from a number with no contact.
     */
    public static String getContactId( Context context, String phoneNum )
    {
        String contactId = "-1";
        if(phoneNum != null){
            Cursor contactLookup = null;
            try {
                contactLookup = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNum)), new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (contactLookup != null && !contactLookup.isClosed() && contactLookup.getCount() > 0 && contactLookup.moveToFirst()) {
                    contactId = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
                } else {
                    contactId = "0";
                }
            } catch (Exception e) {
                Log.e("contacts", "getPersonName error: Phone number = "+phoneNum, e);
                contactId = "-1";
            }
            finally{
                if(contactLookup != null && !contactLookup.isClosed())
                    contactLookup.close();
            }
        }
        return contactId;
    }

    /**
     * Returns {contact id, display name, photo thumbnail uri, lookup key} for the given number.
     */
    public static String[] getContactInfo(Context c, String phoneNumber) {
        String name, photoThumb=null, id=null;
        String lookup = "";
        if (phoneNumber != null) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

                // On Honeycomb and later the third column is the photo thumbnail URI. On earlier
                // versions _ID is requested again so that the column stays at position 2, which is
                // read by index below. On those versions details[2] therefore holds the id rather
                // than a URI. "lookup" is the raw name of the lookup-key column.
                String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, VersionCompat.isHoneycombOrLater() ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI : ContactsContract.PhoneLookup._ID, "lookup" };

                cursor = c.getContentResolver().query(uri, projection, null, null,null);

                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    name = CursorUtil.getColumnString(cursor, PhoneLookup.DISPLAY_NAME);
                    id = CursorUtil.getColumnString(cursor, PhoneLookup._ID);
                    photoThumb = cursor.getString(2);
                    lookup = CursorUtil.getColumnString(cursor, "lookup");
                } else {
                    // With no match, the number itself becomes the name, id and photo stay null,
                    // and lookup stays "".
                    name = phoneNumber;
                }
            }
            catch (Exception e) {
                Log.e("gtalksms", "getPersonName error: Phone number = " + phoneNumber, e);
                // A failed query reports the caller as hidden. Fields already read before the
                // failure are kept.
                name = c.getString( R.string.chat_call_hidden);
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            name = c.getString( R.string.chat_call_hidden);
        }
        // The order is fixed as id, name, photo, lookup, and callers must read the array by
        // position.
        String[] details = new String[4];
        details[0] = id;
        details[1] = name;
        details[2] = photoThumb;
        details[3] = lookup;
        return details;
    }

}
