/*
 * Lets the user add an entry to the block list by one of three routes: a contact picker, a
 * call-log picker or a block filter. onClick starts the chosen screen for a result, and
 * onActivityResult tells the routes apart by request code: 0 for contacts, callLogRequestCode for
 * the call log and filterRequestCode for filters. The two picker routes write the pick through
 * CallLogDatabase.insertContact and then close this screen. onCreate sets an opening animation and
 * onPause plays its reverse.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.CallLogToBlockActivity;
import com.dravilix.mobilenumbertrackermap.CreateBlockFilterActivity;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.callblocker.util.ContactNameResolver;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class AddBlockContactActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onCreate reads the "mContactNumber" extra only when the launching intent's action equals
     * this string. The call-log branch of onActivityResult later overwrites contactNumber.
     */
    private String blockContactAction = "com.dravilix.mobilenumbertrackermap.blocker.ACTION_BLOCK_CONTACT";
    private String contactNumber;

    /**
     * Request codes used to route results in onActivityResult. They must differ from each other
     * and from the literal 0 used for the contact list.
     */
    private int callLogRequestCode = 109;
    private int filterRequestCode = 110;
    private boolean callLogPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_block_contact);
        setupToolbar();
        // The entry animation is set right after the layout is inflated. onPause sets the matching
        // exit pair.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        if (blockContactAction.equals(getIntent().getAction())) {
            contactNumber = getIntent().getStringExtra("mContactNumber");
        }
        LinearLayout adView=(LinearLayout) findViewById(R.id.adViewBottom);
        // Fills the bottom container with a native ad, then shows another ad if AdSettings reports
        // ads enabled for this application.
        NativeAdHelper.showNextAd(adView,this);
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
    }

    @Override
    protected void onPause() {
        // Plays the reverse of the opening animations while the screen leaves. It runs before
        // super.onPause() and only when SDK_INT is above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each button starts a different screen for a result. An id not listed here does nothing.
        switch (view.getId()) {
            case R.id.button_add_block_contact: {
                intent = new Intent();
                intent.setClass(AddBlockContactActivity.this, ContactListToBlockActivity.class);
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.button_add_block_call_log: {
                intent = new Intent();
                intent.setClass(AddBlockContactActivity.this, CallLogToBlockActivity.class);
                // The pickCall extra is sent as true. The result is read back through its "name"
                // and "number" extras in onActivityResult.
                intent.putExtra("pickCall",true);
                startActivityForResult(intent, callLogRequestCode);
            }
            break;
            case R.id.button_add_block_filter: {
                intent = new Intent();
                intent.setClass(AddBlockContactActivity.this, CreateBlockFilterActivity.class);
                startActivityForResult(intent, filterRequestCode);
            }
            break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0: a contact was picked from the contact list
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (data != null) {
                // The keys, including "lokkupkey", must match the extras the contact list screen
                // returns. If the name is empty, nothing is stored and this screen stays open.
                String id = data.getExtras().getString("contactId");
                String name = data.getExtras().getString("ContactName");
                String lookup = data.getExtras().getString("lokkupkey");
                String uri = data.getExtras().getString("contactUri");
                String photoUri = data.getExtras().getString("PhotoUri");
                if (!TextUtils.isEmpty(name)) {
                    CallLogDatabase callLogDatabase = new CallLogDatabase(getBaseContext());
                    // The lookup key, contact URI and photo URI are passed straight through from
                    // the picker's extras.
                    callLogDatabase.insertContact(id, name, lookup, uri, photoUri, "0", null);
                    if (callLogDatabase != null) {
                        callLogDatabase.close();
                    }
                    finish();
                }
            }

        } else {
            if (resultCode == RESULT_OK && requestCode == callLogRequestCode) {
                String name = data.getStringExtra("name");
                String thumbUri="";
                String id="";
                contactNumber=data.getStringExtra("number");
                // The number gets a country code before the contact lookup, so the same form is
                // used for the lookup and for storage.
                contactNumber=ContactQueries.addCountryCode(contactNumber,AddBlockContactActivity.this);
                String[] contactInfo= ContactNameResolver.getContactInfo(AddBlockContactActivity.this,contactNumber);
                // In the contactInfo array, index 0 is the contact id and index 2 is the photo
                // thumbnail URI, which goes to the thumbnail slot the block list loads the photo
                // from. Each one stays "" when the lookup finds nothing.
                if (contactInfo[0]!=null) {
                    id=contactInfo[0];
                }
                if (!TextUtils.isEmpty(contactInfo[2])){
                    thumbUri=contactInfo[2];
                }
                callLogPicked = true;
                if (callLogPicked) {
                    CallLogDatabase callLogDatabase = new CallLogDatabase(getBaseContext());
                    // With no name, the number goes into the name slot and the id and photo slots
                    // stay "". For example, a nameless pick of a bare local number is stored under
                    // that number with its country code added.
                    if (TextUtils.isEmpty(name)){
                        callLogDatabase.insertContact("", contactNumber, "", "", "", "0", null);
                    }else{
                        callLogDatabase.insertContact(id,name, "", "", thumbUri==null?"":thumbUri, "0", null);

                    }
                    if (callLogDatabase!=null){
                        callLogDatabase.close();
                    }
                    finish();
                }
            } else {
                // A cancelled call-log pick is ignored and the user stays on this screen to choose
                // again.
                if (resultCode == RESULT_CANCELED && requestCode==callLogRequestCode){

                }else {
                    // A successful filter result only closes this screen. Nothing is written to
                    // the database here.
                    if (resultCode == RESULT_OK && requestCode==filterRequestCode){
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Shows the toolbar as the action bar with a back arrow and the block_type title.
     */
    private void setupToolbar(){
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.block_type));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen, and the item is still passed on to the
        // superclass.
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
