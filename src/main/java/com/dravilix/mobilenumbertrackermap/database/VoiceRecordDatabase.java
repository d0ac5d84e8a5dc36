/*
 * Keeps call recordings in voiceRecordTable of the writable file recordfile.db, behind a
 * singleton. insertRecord builds each row through ContentValuesFactory, and the two loaders turn
 * rows back into CallRecord objects, reading the same columns plus id, ordered by id descending so
 * the newest insert comes first. The loaders share the cursor field: each closes any cursor still
 * open before running its own query.
 */
package com.dravilix.mobilenumbertrackermap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import java.util.ArrayList;

	public class VoiceRecordDatabase {

		private SQLiteDatabase database;
		private Context context;
		Cursor cursor;
		private static VoiceRecordDatabase instance;

		private VoiceRecordDatabase(Context context) {
			Log.i("DatabaseHandler", "In ctr");
			this.context = context;
			DatabaseHelper helper = new DatabaseHelper(this.context, "recordfile.db", null, 3);
			// The writable handle is opened once here and kept for the life of the singleton.
			database = helper.getWritableDatabase();

		}

		public static VoiceRecordDatabase getInstance(Context context) {
			if (instance == null) {
				Log.i("DatabaseHandler", "Database handler is null");
				instance = new VoiceRecordDatabase(context);

			}
			return instance;
		}

		/**
		 * Returns the new row id, or -1 when the insert fails; a table other than voiceRecordTable
		 * gets empty values, which can be inserted only if a nullColumnHack is given.
		 */
		public long insertRecord(String tableName, Object dataModel, String nullColumnHack) {

			ContentValues values = ContentValuesFactory.buildValues(tableName, dataModel);
			return database.insert(tableName, nullColumnHack, values);
		}

		public int deleteRecords(String tableName, String whereClause, String[] whereArgs) {
			// Returns the number of rows deleted; a null whereClause deletes every row.
			int id = database.delete(tableName, whereClause, whereArgs);
			Log.v("test", "id = " + id);
			return id;

		}

		/**
		 * The query runs as given, with no bound arguments, so values put into it must be escaped
		 * first, as getRecordsByNumber does.
		 */
		public Cursor rawQuery(String query) {
			Log.i("DatabaseHandler", query);
			return database.rawQuery(query, null);
		}

		// loads all voice records, newest first
		public ArrayList<CallRecord> getAllRecords() {

			ArrayList<CallRecord> arrayCallRecords = new ArrayList<CallRecord>();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

			// Runs through the singleton; the constructor is private, so instance is this object
			// when it was made by getInstance.
			cursor = instance
					.rawQuery("select * from voiceRecordTable order by id desc");

			// Moving to -1 first lets moveToNext land on the first row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				CallRecord record = null;

				record = new CallRecord();
				// Reverses ContentValuesFactory; the row id goes into id.
				record.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
				record.setFilePath(cursor.getString(cursor.getColumnIndex("uri")));
				record.setName(cursor.getString(cursor.getColumnIndex("name")));
				record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
				record.setTimeText(cursor.getString(cursor.getColumnIndex("time")));
				record.setCallType(cursor.getString(cursor.getColumnIndex("type")));
				// The key column is id, not _id.
				record.setId(cursor.getInt(cursor.getColumnIndex("id")));
				record.setDateText(cursor.getString(cursor.getColumnIndex("date")));
				arrayCallRecords.add(record);

			}

			cursor.close();

			return arrayCallRecords;

		}

		// loads the voice records of one number, newest first
		public ArrayList<CallRecord> getRecordsByNumber(String number) {

			ArrayList<CallRecord> arrayCallRecords = new ArrayList<CallRecord>();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

			// sqlEscapeString quotes the number and doubles quotes inside it, so O'Neil becomes
			// 'O''Neil'; String.valueOf turns a null number into the text "null", which matches
			// only rows storing that text.
			cursor = instance
					.rawQuery("select * from voiceRecordTable where number = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(number)) + " order by id desc");

			cursor.moveToPosition(-1);
			CallRecord record = null;
			while (cursor.moveToNext()) {
				record = new CallRecord();

				record.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
				record.setFilePath(cursor.getString(cursor.getColumnIndex("uri")));
				record.setName(cursor.getString(cursor.getColumnIndex("name")));
				record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
				record.setTimeText(cursor.getString(cursor.getColumnIndex("time")));
				record.setCallType(cursor.getString(cursor.getColumnIndex("type")));
				record.setId(cursor.getInt(cursor.getColumnIndex("id")));
				record.setDateText(cursor.getString(cursor.getColumnIndex("date")));
				arrayCallRecords.add(record);
			}

			cursor.close();

			return arrayCallRecords;

		}

	}
