/*
 * Turns a phone number into a display-photo URI in two steps. findContactUri finds the first
 * matching contact's id through PhoneLookup and passes it to getContactPhotoUri.
 * getContactPhotoUri checks the Data table for a photo row for that contact and builds the
 * contacts/<id>/display_photo URI only if such a row exists. Otherwise null is returned.
 * findContactUri lets an exception from its query reach the caller, while getContactPhotoUri
 * catches exceptions and returns null.
 */
package com.dravilix.mobilenumbertrackermap.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactLookup {

    /**
     * Get the {@link Uri} to the photograph of a contact selected by phone number.
     *
     * @param context     application context
     * @param phoneNumber contact phone number
     */
    public static Uri findContactUri(Context context, String phoneNumber) {
        Uri photoUri = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)),
                new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID
                }, null, null, null);

        // A null or closed cursor returns null before any row is read.
        if (cursor == null || cursor.isClosed()) {
            return photoUri;
        }

        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
            // The id is read as an int and widened to long for the photo lookup.
            int id = cursor.getInt(idIdx);
            photoUri = getContactPhotoUri(context, id);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return photoUri;
    }


    /**
     * Get the {@link Uri} to the photograph of the contact.
     *
     * @param context application context
     * @param id      id of the contact
     */
    public static Uri getContactPhotoUri(Context context, long id) {
        Cursor cursor = null;

        ContentResolver cr = context.getContentResolver();
        try {
            // The selection is built by concatenation from a numeric id and a library constant.
            // For example, id 42 gives contact_id=42 AND mimetype='vnd.android.cursor.item/photo'.
            // Every column is fetched, but only whether a row exists matters.
            cursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=" + id + " AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if(cursor == null || cursor.isClosed()){
                return null;
            }
            // A row means the contact has photo data. The cursor is closed before the URI is
            // built, and the isClosed check in finally prevents a second close.
            if (cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        id);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                return photoUri;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            // After the trace is printed, control leaves the try and the method returns null at
            // the end.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }
}
