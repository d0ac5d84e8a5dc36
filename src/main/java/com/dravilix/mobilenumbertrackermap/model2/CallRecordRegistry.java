/*
 * Keeps one process-wide mutable list of call records in a public static field, shared by every
 * class that uses it.
 */
package com.dravilix.mobilenumbertrackermap.model2;

import java.util.ArrayList;

public class CallRecordRegistry {
    public static ArrayList<CallRecord> records = new ArrayList<>();

}
