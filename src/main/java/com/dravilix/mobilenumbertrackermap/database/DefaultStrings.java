package com.dravilix.mobilenumbertrackermap.database;

/**
 * Holds one shared string value used across the app.
 */
public class DefaultStrings {
	
	  /**
	   * Public and not final, so any caller can reassign this shared value.
	   */
	  public static String empty = "";

}
