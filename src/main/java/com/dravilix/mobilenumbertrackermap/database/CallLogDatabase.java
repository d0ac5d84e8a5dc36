/*
 * Wraps the local SQLite file lite.db with three tables: contact, calllog and blocked_calllog.
 * Rows in contact act as block rules: isNumberBlocked matches a phone number against each row's
 * displayname in the way its matchcriteria names. insertBlockedCall stores a CallLogEntry in
 * blocked_calllog, and readCallLogEntry turns a row with the log-table columns back into one. The
 * constructor opens the file at once, and the query methods hand back cursors the caller must
 * close.
 */
package com.dravilix.mobilenumbertrackermap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dravilix.mobilenumbertrackermap.model.CallLogEntry;

public class CallLogDatabase {

	private SQLiteDatabase database;
	private LiteDatabaseHelper helper;
	/**
	 * Projections for getContacts and getBlockedCalls; readCallLogEntry finds callLogColumns by
	 * name, so their order does not matter.
	 */
	private final String[] contactColumns = { "_id", "contactid", "displayname", "lookupuri", "contacturi", "thumburi",
			"type", "matchcriteria" };
	private final String[] callLogColumns = { "_id", "contactid", "number", "cachedname", "date", "duration", "type" };
	private Context context;
	private static final String TAG = CallLogDatabase.class.getSimpleName();

    public CallLogDatabase(final Context context) {
		helper = new LiteDatabaseHelper(context, "lite.db", null, 1);
		this.context = context;
        open();

	}
	
	public CallLogDatabase open() {
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			// If a writable handle cannot be opened, the database falls back to a read-only one.
			database = helper.getReadableDatabase();
		}

		return this;
	}

	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	private static class LiteDatabaseHelper extends SQLiteOpenHelper {
		LiteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			onCreate(database);
		}

		public void createTables(SQLiteDatabase database) {
			database
					.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT UNIQUE, displayname TEXT , "
							+ "lookupuri  TEXT," + "contacturi  TEXT , thumburi TEXT, type TEXT, matchcriteria TEXT );");

			database
					.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT, number TEXT , "
							+ "cachedname TEXT , date  LONG UNIQUE,duration  LONG ,type INTEGER );");

			database
					.execSQL("CREATE TABLE blocked_calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT, number TEXT , "
							+ "cachedname TEXT , date  LONG UNIQUE,duration  LONG ,type INTEGER );");
		}
		
	}

	public Boolean insertContact(String contactId, String displayName, String lookupUri, String contactUri,
			String thumbUri, String type, String matchCriteria) {
		
		ContentValues values = new ContentValues();

        // With an empty or null contactId the display name becomes the unique key, so a rule "555"
        // entered without a contact gets contactid "555", and deleteContact must then be given
        // "555".
        if (!TextUtils.isEmpty(contactId))
            values.put("contactid", contactId);
        else
            values.put("contactid", displayName);
		values.put("displayname", displayName);        
		values.put("lookupuri", lookupUri);
		values.put("contacturi", contactUri);
		values.put("thumburi", thumbUri);
		values.put("type", type);
		values.put("matchcriteria", matchCriteria);
		// CONFLICT_IGNORE makes this return -1 when the contactid already exists, so a duplicate
		// yields false instead of an exception.
		long result = database.insertWithOnConflict("contact", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		
		if (result != -1)
        {
			Log.i("DB", contactId + " :  " + result);
            return true;
        }
		else {
			Log.i("DB", "** Not Inserted Successfully: " + displayName);
            return false;
        }

	}


	public Boolean insertBlockedCall(CallLogEntry callLogEntry) {
		Boolean success = false;
		if (callLogEntry != null) {

			ContentValues values = new ContentValues();
			// The entry's location is kept in the contactid column; readCallLogEntry reads it back
			// into location.
			values.put("contactid", callLogEntry.location);
			values.put("number", callLogEntry.number);
			values.put("cachedname", callLogEntry.name);
			values.put("date", callLogEntry.date);
			values.put("duration", callLogEntry.duration);
			values.put("type", callLogEntry.type);
			database.insertWithOnConflict("blocked_calllog", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// True as soon as the values are handed to SQLite, even if the insert was skipped
			// because a row with the same date already exists.
			success = true;
			Log.d("callLog", callLogEntry.name+" "+callLogEntry.duration+callLogEntry.number);
		}
		return success;
	}

	public static CallLogEntry readCallLogEntry(Cursor cursor) {

		String number = cursor.getString(cursor.getColumnIndex("number"));
		// A stored number of "-1" comes back as a null number.
		number = "-1".equals(number) ? null : number;
		String name = cursor.getString(cursor.getColumnIndex("cachedname"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		long duration = cursor.getLong(cursor.getColumnIndex("duration"));
		String location = cursor.getString(cursor.getColumnIndex("contactid"));

		int type = cursor.getInt(cursor.getColumnIndex("type"));

		CallLogEntry entry = new CallLogEntry(number, name, date, duration, false, type,location);

		return entry;
	}


	public Cursor getContacts() {
		Cursor cursor = null;
		try {
			// Rows come back in insertion order and the cursor is already on the first row, so a
			// caller must read that row before calling moveToNext.
			cursor = database.query("contact", contactColumns, null, null, null, null, "_id", null);
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;

	}
	
	public Cursor getBlockedCalls() {
		Cursor cursor = null;
		try {
			cursor = database.query("blocked_calllog", callLogColumns, null, null, null, null, "date DESC", null);
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;

	}

	public boolean hasContactNamed(final String contactName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// The "=" comparison is exact and case-sensitive; any exception is printed and the
			// result is false.
			cursor = database.query("contact", new String[] { "displayname" },
						"displayname=?", new String[] { contactName }, null, null, "_id", null);
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				result = true;
				cursor.moveToFirst();
			} else {
				result = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}

	public boolean isNumberBlocked(String number) {
		Cursor cursor = null;
		try {
			// Every rule that has a criterion is checked in turn, and the first match returns
			// true; criteria are compared ignoring case, and a rule with any other criterion never
			// matches.
			cursor = database.rawQuery("SELECT displayname,matchcriteria from contact where matchcriteria NOT NULL",
					null);

			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String displayName = cursor.getString(0);
					String matchcriteria = cursor.getString(1);
					if (matchcriteria != null && matchcriteria.equalsIgnoreCase("Exactly Same")) {
						// This branch compares as phone numbers rather than as plain strings.
						if (PhoneNumberUtils.compare(number, displayName)) {

							return true;
						}
					} else if (matchcriteria != null && matchcriteria.equalsIgnoreCase("Starts With")) {
						// Rule "555", "Starts With": number "5551234" matches regionMatches(0,
						// "555", 0, 3).
						if (number.regionMatches(0, displayName, 0, displayName.length())) {

							return true;
						}
					} else if (matchcriteria != null && matchcriteria.equalsIgnoreCase("Ends With")) {

						// Rule "555", "Ends With": number "1234555" has length 7, so the check
						// starts at 7 - 3 = 4; a number shorter than the rule gives a negative
						// offset, for which regionMatches returns false.
						if (number
								.regionMatches((number.length() - displayName.length()), displayName, 0, displayName
										.length())) {
							return true;
						}
					} else if (matchcriteria != null && matchcriteria.equalsIgnoreCase("Includes")) {

						if (number.contains(displayName)) {
							return true;
						}
					}
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			// A null number reaching the string checks throws here, so it ends in false.
			e.printStackTrace();
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

		}
		return false;

	}

	public void deleteContact(String contactId) {
		try {
			database.delete("contact", "contactid = ?", new String[] { contactId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
