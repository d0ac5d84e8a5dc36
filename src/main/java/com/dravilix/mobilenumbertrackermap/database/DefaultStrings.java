package com.dravilix.mobilenumbertrackermap.database;

/**
 * Holds shared string values used across the app.
 */
public class DefaultStrings {
	
	  /**
	   * Public and not final, so any caller can reassign this shared value.
	   */
	  public static String empty = "";

	  /** Folder of the lookup database copy, ending in '/'; NumberTrackerDatabase sets it. */
	  public static String DATABASE_DIR_PATH;

}
