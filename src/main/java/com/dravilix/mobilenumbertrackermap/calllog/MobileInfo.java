/*
 * Mutable holder for what is known about one phone number: contact name, carrier, telecom circle,
 * coordinates and city names. ContactHelper creates it and fills in the name, carrier, circle and
 * number; the database fill methods receive it and return it.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.graphics.Bitmap;

import java.util.List;

public class MobileInfo {
	
	
	   
	    private String number;
	    /**
	     * numSeries has only a setter, and its value shows only through toString.
	     */
	    private int numSeries;
	    private String carrier;
	    private String telCircle;
	    private String contactName;
	    private Bitmap photo;
	    /**
	     * These are primitive doubles, so coordinates that were never set read as 0.0 rather than
	     * null.
	     */
	    private double lat;
	    private double lon;
	    private String city;
	    private int count;
	    private String numberType;
	    private String moreCities;
	    
	    private List<Object> trackerPhoneInfo_;	    	    
	    
		public void setNumSeries(int numSeries){
	    	this.numSeries = numSeries;
	    }
	    
	    public String getTelCircle() {
			return telCircle;
		}
		public void setTelCircle(String telCircle) {
			this.telCircle = telCircle;
		}
		public String getCarrier() {
			return carrier;
		}
		public void setCarrier(String carrier) {
			this.carrier = carrier;
		}	
		
		public String getContactName() {
			return contactName;
		}
		public void setContactName(String contactName) {
			this.contactName = contactName;
		}
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
			
		public double getLat() {
			return lat;
		}
		public void setLat(double lat) {
			this.lat = lat;
		}
		public double getLon() {
			return lon;
		}
		public void setLon(double lon) {
			this.lon = lon;
		}
		
		public String getCity() {
			return city;
		}
		public void setCity(String city) {
			this.city = city;
		}
		
		
		public String getMoreCities() {
			return moreCities;
		}
		public void setMoreCities(String moreCities) {
			this.moreCities = moreCities;
		}
		
		/**
		 * Lists every field, including those without getters; contactName appears as
		 * textviewContactName and photo as mbitmap, which matters when searching logs.
		 */
		@Override
		public String toString() {
			return "MobileInfo{number='" + number + "', numSeries=" + numSeries
					+ ", carrier='" + carrier + "', telCircle='" + telCircle
					+ "', textviewContactName='" + contactName + "', mbitmap="
					+ photo + ", lat=" + lat
					+ ", lon=" + lon + ", city='" + city + "', count=" + count
					+ ", numberType='" + numberType + "', moreCities='"
					+ moreCities + "', trackerPhoneInfo_=" + trackerPhoneInfo_ + "}";
		}
	   
}
