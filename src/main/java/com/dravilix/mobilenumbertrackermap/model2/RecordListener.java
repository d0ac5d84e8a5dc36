/*
 * Callback that reports that the call record at a given list position has changed.
 */
package com.dravilix.mobilenumbertrackermap.model2;

public interface RecordListener {
    public void onRecordChanged(CallRecord record, int pos);
}
