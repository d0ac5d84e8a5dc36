/*
 * Process-wide singleton holding one shared list of ContactInfo objects; getContacts hands out
 * that live list itself, and setContacts replaces it for every later caller of getInstance.
 */
package com.dravilix.mobilenumbertrackermap.contacts2;

import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;

import java.util.ArrayList;

public class ContactHolder {

	private static ContactHolder instance;
	private ArrayList<ContactInfo> contacts=new ArrayList<ContactInfo>();
	private ContactHolder() {
	}

	public static ContactHolder getInstance() {
		if (instance == null) {
			instance = new ContactHolder();
		}
		return instance;
	}

	public ArrayList<ContactInfo> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<ContactInfo> contacts) {
		this.contacts = contacts;
	}

	

}
