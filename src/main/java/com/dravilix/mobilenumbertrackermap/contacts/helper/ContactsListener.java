package com.dravilix.mobilenumbertrackermap.contacts.helper;

import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;

import java.util.List;

/**
 * Implemented by receivers of ContactLoadTask, which calls this only when at least one contact was
 * loaded.
 */
public interface ContactsListener {

	/**
	 * 
	 * @param contactInfos
	 *            - the loaded contacts from phone contact list
	 */
	public abstract void onContactsLoaded(List<ContactInfo> contactInfos);

}
