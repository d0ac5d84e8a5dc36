/*
 * Lets the user pick a contact to block and hands the choice back to the calling activity. The
 * list is a ContactsListFragment declared in the layout; each edit of the search box passes the
 * whole text to its setSearchQuery. When the fragment reports a contact through
 * OnContactsInteractionListener, the contact's id, name, lookup key, URI and photo URI go back as
 * result extras with RESULT_OK, and the screen closes. An interstitial is shown on opening and on
 * back when ads are enabled.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dravilix.ads.AdSettings;
import com.dravilix.mobilenumbertrackermap.R;

@SuppressLint("NewApi")
public class ContactListToBlockActivity extends AppCompatActivity implements ContactsListFragment.OnContactsInteractionListener {
	
	private ContactsListFragment contactsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list_to_block);
		
		// The fragment comes from the layout, so it exists once setContentView returns and the
		// search watcher can call it.
		contactsFragment = (ContactsListFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_contact_list);

		setupToolbar();

		EditText editText = (EditText) findViewById(R.id.edittext);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Asks the system to keep the soft keyboard hidden on opening.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		editText.setHint(R.string.search_contact);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after every edit, including clearing the box, and always passes the full
				// current text.
				contactsFragment
						.setSearchQuery(arg0.toString());
			}
		});
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		if (AdSettings.isAdEnabled(getApplication())) {
			AdSettings.showInterstitialAd();
		}
		
	}

	@Override
	public void onBackPressed() {
		if (AdSettings.isAdEnabled(getApplication())) {
			AdSettings.showInterstitialAd();
		}
		super.onBackPressed();
	}

	@Override
	public void onContactSelected(Uri contactUri , String contactId, String lookUpKey,
			String displayName, String photoUri) {

		// The receiving activity must read these extras by exactly these keys, including their
		// spelling and case.
		Intent intent = new Intent();

		intent.putExtra("contactId", contactId);
		intent.putExtra("ContactName", displayName);
		intent.putExtra("lokkupkey", lookUpKey);
		intent.putExtra("contactUri", contactUri.toString());
		intent.putExtra("PhotoUri", photoUri);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	@Override
	public void onPause() {
		// The closing transition is applied only above HONEYCOMB.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setTitle(getResources().getString(R.string.screen_contact));

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow finishes directly, so unlike the back button it shows no
			// interstitial.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
