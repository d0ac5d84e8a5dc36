/*
 * Holds the CREATE TABLE statement that DatabaseHelper.onCreate runs; every column except the
 * autoincrement id is text, so dates, durations and millis compare as strings.
 */
package com.dravilix.mobilenumbertrackermap.database;

public class TableSchema {
	
	// table sql creation statement 
	  public static String createTableSql = "Create table voiceRecordTable ( id integer primary key autoincrement,"+
			  										  " name text,"+
			  										  " date text,"+
			  										 " number text," +
			  										  " type text,"+
			  										  " duration text,"+
			  										  " time text,"+
			  										  " uri text,"+
			  										  " millis text);";

}
