package com.dravilix.mobilenumbertrackermap.model2;

import java.io.Serializable;

/**
 * Every field is a String or an int, so the whole object can be serialized. A new field of a
 * non-serializable type would make serialization fail.
 */
public class CallRecord implements Serializable{
    private String name;
    private String number;
    private String city;
    private String country;
    private String region;
    private String timezone;
    private String carrier;
    /**
     * Stored as a raw int. Its allowed values are fixed by the callers, not checked here.
     */
    private int callType;
    private String label;

    /**
     * Fields start null (or 0 for callType) until the setters are called.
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
