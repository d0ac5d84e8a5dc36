/*
 * An SQLiteOpenHelper that creates the single voiceRecordTable on first open and logs each
 * database access.
 */
package com.dravilix.mobilenumbertrackermap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private final static String tag = "DatabaseHelper";
	
	public DatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cfactory, int dbVersion)
	{
		// The cursor factory argument is ignored; null is always passed, so default cursors are
		// used.
		super(context, dbName, null, dbVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(tag,"OnCreate");
		db.execSQL(TableSchema.createTableSql);
	}

	/**
	 * Empty, so raising the version number leaves existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// no schema migrations
	}
	
	   /**
	    * These synchronized overrides only add a log line before the inherited behavior.
	    */
	   @Override
       public synchronized SQLiteDatabase getReadableDatabase() {
           Log.i(tag, "In getReadableDatabase method");
           return super.getReadableDatabase();
       }

       @Override
       public synchronized SQLiteDatabase getWritableDatabase() {
           Log.i(tag, "In getWritableDatabase method");
           return super.getWritableDatabase();
       }

}
