/*
 * Record of one call: number, name, time, duration, direction, call type and a location string,
 * all fixed at construction. Only count can change afterwards.
 */
package com.dravilix.mobilenumbertrackermap.model;

import java.util.ArrayList;

public class CallLogEntry {

	public final String  name;

	public final String  number;

	public final long    date;

	public final long    duration;

	public final boolean outgoing;
	
	public final int type;
	
	public int count;
	
	public final String location;
	
	private ArrayList<CallLogEntry> children = new ArrayList<CallLogEntry>();

	public CallLogEntry(String number, String name, long date, long duration, boolean outgoing, int type, String location) {
		this.number = number;
		this.name = name;
		this.date = date;
		this.duration = duration;
		this.outgoing = outgoing;
		this.type = type;
		this.location = location;
	}

}
