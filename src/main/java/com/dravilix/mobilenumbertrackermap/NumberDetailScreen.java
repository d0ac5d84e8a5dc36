/*
 * Shows one contact's details from intent extras (name, number, location and photo) with actions
 * to dial, block and open the call log, recording list or map. loadContact runs once from onCreate
 * and finishes the screen when the intent has no extras; it fills a missing name synchronously and
 * a missing location through ContactLocationTask. ContactLookupTask fills contactInfo, which only
 * the map launch reads, so the map button does nothing until that task returns. The action
 * handlers strip spaces from phoneNumber in place before passing it on.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class NumberDetailScreen extends AppCompatActivity {

    /**
     * Raw number from the "phoneNumber" extra; each action handler strips its spaces in place.
     */
    private String phoneNumber;
    private String contactName;
    private ImageView contactImage;
    private TextView numberView;
    private TextView nameView;
    private TextView locationView;
    private Uri photoUri;
    private ImageLoader imageLoader;
    /**
     * Location from the extra, or once ContactLocationTask returns the TelCircle value or unknown1
     * text; it is passed on to the block and recording screens.
     */
    private String contactLocation;
    /**
     * Set only by ContactLookupTask; null until it returns a result.
     */
    private MobileInfo contactInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_detail);
        setupToolbar();
        loadContact();

        LinearLayout bottomAdSpaceLayout = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(bottomAdSpaceLayout, this);
        // The interstitial is shown only if AdSettings reports one loaded, here and again on back.
        if (AdSettings.isAdLoaded(getApplication())) {
            AdSettings.showAd();
        }

    }

    /**
     * Loading and displaying contact with the number
     */
    private void loadContact() {
        // Without extras there is nothing to show, so the screen finishes.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Intent intent = getIntent();
            imageLoader = ImageLoader.getInstance();

            contactName = intent.getExtras().getString("textviewContactName");
            phoneNumber = intent.getExtras().getString("phoneNumber");
            contactLocation = intent.getExtras().getString("contactLocation");

            contactImage = (ImageView) findViewById(R.id.imgViewCaller);
            nameView = (TextView) findViewById(R.id.textContactName);
            numberView = (TextView) findViewById(R.id.textContactNumber);

            locationView = (TextView) findViewById(R.id.textContactLocation);
            // Its result lands only after this method returns, since onPostExecute runs on the
            // main thread; it only sets contactInfo.
            new ContactLookupTask().execute(phoneNumber);
            // A name equal to the unknown string resource counts as missing and is looked up from
            // the number.
            if (TextUtils.isEmpty(contactName)
                    || contactName.equals(getString(R.string.unknown))) {
                contactName = CallGrouping.getContactName(phoneNumber,
                        getBaseContext());
            }

            // A passed location skips the background lookup.
            if (!TextUtils.isEmpty(contactLocation)) {
                locationView.setText(contactLocation);
            } else {
                new ContactLocationTask().execute(phoneNumber);
            }

            photoUri = ContactQueries.findContactPhotoUriByNumber(this, phoneNumber);
            if (photoUri != null) {
                // Any exception from the image loader is swallowed, so a bad photo URI cannot stop
                // the screen from loading.
                try {
                    imageLoader.displayImage(photoUri.toString(), contactImage);
                } catch (Exception e) {
                    // A failed image load keeps the current picture
                }
            } else {
                contactImage.setImageResource(R.drawable.ic_contact_nopicture);
            }

            // This local shadows the field, so this synchronous result only supplies the name; its
            // name, when present, wins over both the extra and the CallGrouping result.
            MobileInfo contactInfo = ContactHelper.lookupContactInfo(this,
                    phoneNumber);
            if (contactInfo != null && contactInfo.getContactName() != null) {
                contactName = contactInfo.getContactName();
            }
            nameView.setText(TextUtils.isEmpty(contactName) ? "Unknown"
                    : contactName);
            numberView.setText(phoneNumber);

        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.isAdLoaded(getApplication())) {
            AdSettings.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Calls the contact's number; used by the call menu item.
     */
    public void dialNumber() {
        // Only spaces are removed; "-1" or an empty value counts as no number and nothing is
        // dialled.
        phoneNumber = phoneNumber.replaceAll(" ", "");
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.equals("-1", phoneNumber)) {
            callNumber(phoneNumber);
        }
    }

    /**
     * Block button was clicked: opens the blocking confirmation screen, or the
     * blocked number list if the contact is already blocked.
     */
    public void onClickBlockNumber(View view) {
        phoneNumber = phoneNumber.replaceAll(" ", "");
        // The database is checked with "Unknown" when the name is empty, but the confirmation
        // screen gets the raw name.
        String name = TextUtils.isEmpty(contactName) ? "Unknown"
                : contactName;
        Intent intent;
        CallLogDatabase db = new CallLogDatabase(this);
        if (db.hasContactNamed(name) || db.hasContactNamed(phoneNumber)
                || db.isNumberBlocked(phoneNumber)) {
            intent = new Intent(this, BlockedNumberListActivity.class);
        } else {
            intent = new Intent(this, BlockConfirmationActivity.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("name", contactName);
            intent.putExtra("location", contactLocation);
        }
        startActivity(intent);
    }

    /**
     * Call log button was clicked, take the contact to ContactCallLog screen.
     */
    public void onClickCallLog(View view) {
        phoneNumber = phoneNumber.replaceAll(" ", "");
        Intent calllog = new Intent(this, ContactCallLogActivity.class);
        calllog.putExtra("phoneNumber", phoneNumber);
        startActivity(calllog);
    }

    /**
     * Looks up location off the main thread, stores it in contactLocation for later screens and
     * shows it in locationView.
     */
    private class ContactLocationTask extends
            AsyncTask<String, Void, MobileInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... number) {
            return lookupLocation(number);
        }

        @Override
        protected void onPostExecute(MobileInfo info) {
            applyLocation(info);
        }

        protected MobileInfo lookupLocation(String... number) {
            return ContactHelper.lookupInfoByNumber(number[0],
                    NumberDetailScreen.this);
        }

        protected void applyLocation(MobileInfo info) {
            if (info != null && info.getTelCircle() != null) {
                contactLocation = info.getTelCircle();
            } else {
                contactLocation = getString(R.string.unknown1);
            }
            locationView.setText(contactLocation);
            super.onPostExecute(info);
        }
    }

    /**
     * Same lookup as ContactLocationTask but keeps the whole result for the map; a null result
     * leaves contactInfo as it was.
     */
    private class ContactLookupTask extends
            AsyncTask<String, Void, MobileInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... number) {
            return lookupContact(number);
        }

        @Override
        protected void onPostExecute(MobileInfo info) {
            applyContact(info);
        }

        protected MobileInfo lookupContact(String... number) {
            return ContactHelper.lookupInfoByNumber(number[0],
                    NumberDetailScreen.this);
        }

        protected void applyContact(MobileInfo info) {
            if (info != null) {
                contactInfo = info;
            }
            super.onPostExecute(info);
        }
    }

    /**
     * Dials the specified phone no.
     */
    private void callNumber(CharSequence no) {

        // Unlike the missed-call screen's version, this one leaves the screen open, so back
        // returns here after the call.
        if (TextUtils.isEmpty(no)) {
            Toast.makeText(this, R.string.contact_has_no_number,
                    Toast.LENGTH_SHORT).show();
        } else {
            Uri call = Uri.parse("tel:" + Uri.encode(no.toString()));
            Intent callIntent = new Intent(Intent.ACTION_CALL, call);
            startActivity(callIntent);
        }
    }

    /**
     * Recording list option is selected
     */
    public void onClickRecordinglist(View view) {
        phoneNumber = phoneNumber.replaceAll(" ", "");
        String name = TextUtils.isEmpty(contactName) ? "Unknown" : contactName;
        Intent calllog = new Intent(this, ContactRecordingListActivity.class);
        calllog.putExtra("phoneNumber", phoneNumber);
        calllog.putExtra("name", name);
        calllog.putExtra("location", contactLocation);
        // Only this action among the handlers here launches its screen with
        // FLAG_ACTIVITY_NEW_TASK.
        calllog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(calllog);
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.contact_details));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.caller_detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the screen; both branches still fall through to the superclass.
        if (item.getItemId() == R.id.menu_call_contact) {
            dialNumber();
        } else if (item.getItemId() == android.R.id.home) {
            finish();

        }
        return super.onOptionsItemSelected(item);
    }

    public void launchFullScreenMapScreen(View v) {
        // Passes latitude, longitude and city from contactInfo; does nothing while
        // ContactLookupTask has produced no result.
        if (this.contactInfo != null) {
            Intent intent = new Intent(this, FullScreenMapActivity.class);
            intent.putExtra("latitude", this.contactInfo.getLat());
            intent.putExtra("longitude", this.contactInfo.getLon());
            intent.putExtra("city", this.contactInfo.getCity());
            startActivity(intent);
        }

    }
}
