/*
 * Holds the details of one call record, using strings for every value except the int row id. There
 * is no validation or derived state, and each setter simply overwrites its field. Implementing
 * Serializable lets an instance go through Java serialization, because every field is a String or
 * an int.
 */
package com.dravilix.mobilenumbertrackermap.model2;

import java.io.Serializable;

public class CallRecord implements Serializable{
    private String name;
    private String number;
    private String duration;
    private String timeText;
    private String callType;
    private String dateText;
    private String filePath;
    /**
     * The row id in voiceRecordTable.
     */
    private int id;
    /**
     * Stored as text, so callers must parse it before comparing times. As strings, "9000" sorts
     * after "10000".
     */
    private String startMillis;

    /**
     * Fields start null (or 0 for id) until the setters are called.
     */
    public CallRecord(){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(String startMillis) {
        this.startMillis = startMillis;
    }
}
