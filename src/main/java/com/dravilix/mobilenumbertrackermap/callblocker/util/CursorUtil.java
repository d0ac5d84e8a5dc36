/*
 * Reads the current row's value for a named column as a string, looking up the column index on
 * each call.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.util;

import android.database.Cursor;

public class CursorUtil {

	public static final String getColumnString(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
}
