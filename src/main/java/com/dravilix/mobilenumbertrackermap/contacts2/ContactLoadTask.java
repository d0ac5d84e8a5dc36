/*
 * Loads the phone's contacts off the UI thread and passes them to a ContactsListener. onPreExecute
 * may show a non-cancelable spinner, doInBackground fills the contacts field through
 * ContactsHelper.getAllContacts, and onPostExecute hands over to finishLoading, which dismisses
 * the spinner and notifies the listener. The contacts field is the only link between the
 * background and UI steps, and the String result is always null.
 */
package com.dravilix.mobilenumbertrackermap.contacts2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsHelper;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsListener;

import java.util.ArrayList;

public class ContactLoadTask extends AsyncTask<String, Void, String>  {
	private Context context;
	private ProgressDialog progressDialog;
	private ContactsListener listener;
	private ArrayList<ContactInfo> contacts;
	private boolean showProgress;

	public  ContactLoadTask(Context context, ContactsListener listener,
			boolean showProgress) {
		this.context = context;
		this.listener = listener;
		this.showProgress = showProgress;
	}


	@Override
	protected void onPreExecute() {
		if (showProgress) {
			if (context != null) {
				// Any failure while building or showing the dialog is printed, and loading goes on
				// without a spinner.
				try {

					progressDialog = new ProgressDialog(context);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(context.getString(R.string.loading1));
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected String doInBackground(String... params) {
		try {

			// The cast holds because getAllContacts builds an ArrayList and filterContacts returns
			// it unchanged; any exception leaves contacts null.
			contacts = (ArrayList<ContactInfo>) ContactsHelper
					.getAllContacts(context);

		} catch (Exception e) {
			e.printStackTrace();

		}

		return null;

	}
	
	@Override
	protected void onPostExecute(String result) {
		
		finishLoading(result);
		
	}


	protected void finishLoading(String result) {
		if (showProgress && progressDialog != null)
		progressDialog.dismiss();
		// No callback is made when loading threw or found no contacts, so a listener must not wait
		// for an empty result.
		if (contacts != null && contacts.size() > 0) {
			listener.onContactsLoaded(contacts);
		}

	}

}
