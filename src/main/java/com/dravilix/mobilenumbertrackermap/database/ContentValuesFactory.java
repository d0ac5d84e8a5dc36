/*
 * Builds the ContentValues for an insert into a named table. Only voiceRecordTable, matched
 * ignoring case, gets columns, copied from a CallRecord; any other name returns an empty set.
 */
package com.dravilix.mobilenumbertrackermap.database;

import android.content.ContentValues;

import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

public class ContentValuesFactory {

	private static ContentValues values;

	public static ContentValues buildValues(String tableName, Object dataModel) {
		// A new object is made on every call, so a set returned earlier is not changed by a later
		// call.
		values = new ContentValues();

		if (tableName.equalsIgnoreCase("voiceRecordTable")) {
			// The cast throws ClassCastException if the model is not a CallRecord.
			fillValues((CallRecord) dataModel);
		}
 
		return values;
	}

	private static void fillValues(CallRecord record) {
		// VoiceRecordDatabase reads these columns back, so change both together.
		values.put("name", record.getName());
		values.put("number", record.getNumber());
		values.put("type", record.getCallType());
		values.put("duration", record.getDuration());
		values.put("time", record.getTimeText());
		values.put("date", record.getDateText());
		values.put("uri", record.getFilePath());
		values.put("millis", record.getStartMillis());
	}

}
