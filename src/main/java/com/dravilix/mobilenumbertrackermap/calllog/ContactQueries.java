/*
 * Looks up contacts by phone number and adds or removes country-code prefixes on numbers. The
 * phone lookups query PhoneLookup's filter URI with the encoded number and read only the first
 * row; the photo variant passes that row's contact id on to findContactPhotoUri. addCountryCode
 * and removeCountryCode take the SIM's country ISO from TelephonyManager and map it to a dialing
 * code through the CountryCodes string array.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import com.dravilix.mobilenumbertrackermap.R;

public class ContactQueries {

	// Get the URI of the contact owning the given phone number; the image loader reads its photo
    public static Uri findContactPhotoUriByNumber(Context context, String number) {

        String[] projection = new String[] {  Contacts.DISPLAY_NAME, Contacts._ID };

        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Uri photoUri = null;
        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(lookupUri, projection, null, null, null);
            if (cur != null && !cur.isClosed()) {
                // Only the first matching contact is used when several share the number.
                if (cur.getCount() > 0 && cur.moveToFirst())
                {
                	photoUri = findContactPhotoUri(context, cur.getInt(cur.getColumnIndex(Contacts._ID)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cur != null && !cur.isClosed()) {

                cur.close(); 

            }

        }

        return photoUri;

    }

	// Get the contact's URI; the image loader reads the contact's photo from it
    public static Uri findContactPhotoUri(Context context, long personId) {

        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        String where = Data.CONTACT_ID + "=" + personId +" AND " + Data.MIMETYPE
                + "='" +CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        try 
        {
        	String[] projection = null;
        	cur  = cr.query(Data.CONTENT_URI, projection, where, null, null);
        	if (cur != null && !cur.isClosed())
        	{
        		cur.close();
        	}
        	
        	// For id 42 this is the Contacts content URI with "/42" appended, returned whatever
        	// the Data query found.
        	Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
			return person;
        	
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close(); 

            }
        }
        // Reached only when the query or the URI building throws.
        return null;  
    }

    /**
     * Looks up the display name of the contact owning the given phone number.
     * Returns null when no contact matches or the lookup fails.
     */

    public static String findContactName(Context context, String number) {

        
        String[] projection = new String[] {  Contacts.DISPLAY_NAME, Contacts._ID };

        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(lookupUri, projection, null, null, null);
            if (cur != null && !cur.isClosed()) {
                // Returns the first match's name; the finally block still closes the cursor after
                // this return.
                if (cur.moveToFirst())
                {
                	String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
                    return name;

                }
            }

        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {

                cur.close(); 

            }

        }

        return null;

    }
    
    /**
     * Each array entry is split on commas, field 1 is compared case-insensitively with the ISO,
     * and field 0 is returned. For an entry "91,IN" and ISO "in" the result is "91"; with no match
     * it is the empty string.
     */
    private static String findCountryCode(Context context, String countryCode)
    {
    	String finalCode = "";
		String[] codeArray = context.getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < codeArray.length; i ++)
		{
			String[] data = codeArray[i].split(",");
			if (data[1].trim().equalsIgnoreCase(countryCode.trim()))
			{
				finalCode = data[0];
				break;
			}
		}
		return finalCode;
    }
    public static String addCountryCode(String number, Context context)
	 {
	    String finalNumber = number;
	    // Null numbers and numbers already containing '+' are returned as given.
	    if (finalNumber != null && !finalNumber.contains("+"))
	    {
	    	// get the countryCode
			TelephonyManager tel = 
	                      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	       String strcountryCode = tel.getSimCountryIso();
	       
	       if (strcountryCode != null)
	       {
		       String finalCode = findCountryCode(context, strcountryCode);
		       // For example, "9876543210" with code "91" becomes "+919876543210"; with no
		       // matching entry only "+" is prepended.
		       finalNumber = "+" + finalCode + finalNumber;
	       }
	    }
	  
		return finalNumber;
	 }
	 
    public static String removeCountryCode(String number, Context context)
    {
    	String finalNumber = number ;
    	 // A null number throws here, unlike in addCountryCode.
    	 if (finalNumber.contains("+"))
    	    {
    	    	// get the countryCode
    			TelephonyManager tel = 
    	                      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	       String strcountryCode = tel.getSimCountryIso();
    	       if (strcountryCode != null)
    	       {
    	       String finalCode = findCountryCode(context, strcountryCode);
    	       // replace removes every occurrence, so "+919876543210" becomes "9876543210"; if no
    	       // code was found, the empty code makes it strip every '+'.
    	       finalNumber = finalNumber.replace("+" + finalCode, "");
    	       }
    	    }
    	  
    		return finalNumber;
    }
    
}
