package com.dravilix.mobilenumbertrackermap.database;

import android.content.ContentValues;

import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

/**
 * Only "voiceRecordTable", in any letter case, gets columns. Any other table name yields empty
 * values.
 */
public class ContentValuesFactory {

	private static ContentValues values;

	public static ContentValues buildValues(String tableName, Object dataModel) {
		values = new ContentValues();

		if (tableName.equalsIgnoreCase("voiceRecordTable")) {
			fillValues((CallRecord) dataModel);
		}
 
		return values;
	}

	private static void fillValues(CallRecord record) {
		// Column names differ from the getters (region to type, city to duration, and so on).
		// VoiceRecordDatabase reads them back with the reverse mapping, so change both together.
		values.put("name", record.getName());
		values.put("number", record.getNumber());
		values.put("type", record.getRegion());
		values.put("duration", record.getCity());
		values.put("time", record.getCountry());
		values.put("date", record.getTimezone());
		values.put("uri", record.getCarrier());
		values.put("millis", record.getLabel());
	}

}
