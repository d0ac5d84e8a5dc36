package com.dravilix.mobilenumbertrackermap.calllog;

import android.net.Uri;

import java.io.Serializable;

/**
 * Contact fields used for lists and lookups. Number, label, region and carrier can be set but not
 * read.
 */
public class ContactInfo implements Serializable {

	private String name;
	private String number;
	private String label;
	private String type;
	private String region;
	private String carrier;
	private String address;
	private String email;
	private String organization;
	/**
	 * android.net.Uri is Parcelable rather than Serializable, so Java serialization of this object
	 * succeeds only while photoUri is null.
	 */
	private Uri photoUri;
	private String tag;
	private String note;
	/**
	 * Boxed Doubles: null means no coordinate was set, as opposed to a real 0.0.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Defaults to false until set.
	 */
	private boolean starred;
	
	
	public boolean isStarred() {
		return starred;
	}
	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}
	/**
	 * @param carrier the carrier to set
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @return the organization
	 */
	public String getOrganization() {
		return organization;
	}
	/**
	 * @param organization the organization to set
	 */
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	/**
	 * @return the photoUri
	 */
	public Uri getPhotoUri() {
		return photoUri;
	}
	/**
	 * @param photoUri the photoUri to set
	 */
	public void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}
	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * @param tag the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
}
