/*
 * Names five screens of the app; the constants carry no data or behavior.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

public enum Screen {
	
	BLOCKCONFIRMATION,
	
	CONTACTRECORDINGLIST,
	
	CALLERDETAIL,
	
	MAINSCREEN,
	
	TIMELIST
	
;

}
