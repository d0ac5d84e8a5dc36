/*
 * Shows a number with its name, location and photo and asks the user to confirm blocking it. The
 * values come from the launching intent's "phoneNumber", "name" and "location" extras. While the
 * screen is shown, LookupTask fetches a MobileInfo for the number in the background, and the map
 * button opens FullScreenMapActivity only once that result has arrived. Yes stores the number
 * through CallLogDatabase.insertContact; Yes and No both then open BlockedNumberListActivity and
 * close this screen.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.FullScreenMapActivity;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.callblocker.util.ContactNameResolver;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class BlockConfirmationActivity extends AppCompatActivity {

    private String phoneNumber;
    private String contactName;
    private String location;
    /**
     * Stays null until LookupTask returns a non-null result. Until then, tapping the map button
     * does nothing.
     */
    private MobileInfo locationInfo;
    private TextView numberView;
    private TextView locationView;
    private TextView nameView;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_confirmation);
        setupToolbar();
        populateViews();
        LinearLayout adView=(LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(adView,this);
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
        super.onBackPressed();
    }
    private void populateViews() {
        // Get data from calling activity
        Intent intent=getIntent();
        // This is the Universal Image Loader singleton. An exception from displayImage below is
        // swallowed, leaving the photo view as the layout set it.
        ImageLoader imageLoader=ImageLoader.getInstance();
        // Without an intent, all three fields stay null, and a null number is handed to the lookup
        // task and shown as is.
        if (intent!=null){
            phoneNumber=intent.getStringExtra("phoneNumber");
            contactName=intent.getStringExtra("name");
            location=intent.getStringExtra("location");

        }

        // Look up the location info of the number in the background
        LookupTask task=new LookupTask();
        // The lookup runs off the main thread. Its result arrives on the main thread after this
        // method has filled the views.
        task.execute(new String[]{phoneNumber});
        nameView=(TextView) findViewById(R.id.textview_contact_name);
        numberView=(TextView) findViewById(R.id.textview_phone_number);
        locationView=(TextView) findViewById(R.id.textview_location);
        photoView=(ImageView) findViewById(R.id.imageview_contact_image);
        TextView blockMsgView=(TextView) findViewById(R.id.textview_block_confirmation_msg);
        // The prompt falls back to the number when the name is empty or equals "Unknown" in any
        // case. The name view falls back to label_unknown only when the name is empty.
        if (TextUtils.isEmpty(contactName)  || contactName.equalsIgnoreCase("Unknown")){
            blockMsgView.setText(getString(R.string.are_you_sure_want_to_blovk)+phoneNumber+" ?");
        }else {
            blockMsgView.setText(getString(R.string.are_you_sure_want_to_blovk)+contactName+" ?");
        }
        if (!TextUtils.isEmpty(contactName)){
            nameView.setText(contactName);
        }else {
            nameView.setText(getString(R.string.label_unknown));
        }

        numberView.setText(phoneNumber);
        locationView.setText(location);
        // Show the contact's photo if the number belongs to a contact
        Uri uri= ContactQueries.findContactPhotoUriByNumber(this,phoneNumber);
        if (uri!=null) {
            try{
                imageLoader.displayImage(uri.toString(), photoView);
            }catch (Exception e){
            }
        }else {
            photoView.setImageResource(R.drawable.ic_contact_nopicture);
        }


    }

    /**
     * Stores the number as blocked. The contact id and the photo thumbnail URI (index 2 of
     * getContactInfo, stored in the thumbnail slot) are filled when the number matches a contact
     * and are "" otherwise.
     */
    public void onClickYes(View view) {
        String id="";
        String thumbUri="";
        String[] contactInfo= ContactNameResolver.getContactInfo(BlockConfirmationActivity.this,phoneNumber);
        if (contactInfo[0]!=null) {
            id=contactInfo[0];
        }
        if (!TextUtils.isEmpty(contactInfo[2])){
            thumbUri=contactInfo[2];
        }
        CallLogDatabase callLogDatabase = new CallLogDatabase(getBaseContext());
        // With no name, the number itself is stored in the name slot and the photo slot is left
        // "".
        if (TextUtils.isEmpty(contactName)) {
            callLogDatabase.insertContact(id, phoneNumber, "", "", "", "0", null);
        } else {
            callLogDatabase.insertContact(id, contactName, "", "", thumbUri==null?"":thumbUri, "0", null);
        }
        if (callLogDatabase != null) {
            callLogDatabase.close();
        }
        // After either answer the blocked number list opens. Calling finish removes this screen
        // from the back stack.
        Intent intent=new Intent(this,BlockedNumberListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Declining stores nothing and leads to the same list screen as Yes.
     */
    public void onClickNo(View view) {
        Intent intent=new Intent(this,BlockedNumberListActivity.class);
        startActivity(intent);
        finish();
    }

    private void setupToolbar(){
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.block_call_filter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map screen receives the looked-up latitude, longitude and city.
     */
    public void onClicklaunchFullScreenMapScreen(View view) {
        if (locationInfo!=null) {
            Intent intent = new Intent(this, FullScreenMapActivity.class);
            intent.putExtra("latitude", locationInfo.getLat());
            intent.putExtra("longitude", locationInfo.getLon());
            intent.putExtra("city", locationInfo.getCity());
            startActivity(intent);
        }
    }

    /**
     * Runs ContactHelper.lookupInfoByNumber on a worker thread with the first parameter as the
     * number. On the main thread it keeps a non-null result in locationInfo and ignores null.
     */
    private class LookupTask extends AsyncTask<String, Void, MobileInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... strings) {
            return lookupLocation(strings);
        }

        @Override
        protected void onPostExecute(MobileInfo callInfo) {
            applyLocation(callInfo);
        }

        protected MobileInfo lookupLocation(String... params) {
            String phoneNumber = params[0];
            MobileInfo info= ContactHelper.lookupInfoByNumber(phoneNumber, BlockConfirmationActivity.this);
            return info;
        }

        protected void applyLocation(MobileInfo info) {
            if (info!=null){
                locationInfo=info;
            }
            super.onPostExecute(info);
        }
    }
}
