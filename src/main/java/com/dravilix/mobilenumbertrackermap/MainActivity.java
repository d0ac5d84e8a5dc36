/*
 * Home screen whose click handlers each start one feature screen. Back is intercepted: it opens
 * EndConfirmationActivity with request code 111, and onActivityResult finishes this screen only
 * when that prompt returns RESULT_OK. On creation it keeps the soft keyboard hidden, loads a
 * native ad into adViewBottom and may show an interstitial.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.mobilesearch.ContactScreen;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        LinearLayout linear = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.loadNativeAd(MainActivity.this, linear);

        if (AdSettings.shouldShowAd(getApplication()))
            AdSettings.showInterstitial();
    }


    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, EndConfirmationActivity.class);
        // 111 must match the request code checked in onActivityResult. This screen stays open
        // until the prompt answers.
        startActivityForResult(intent, 111);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==111)
        {
            // RESULT_OK is sent by the exit button. Cancel sends RESULT_CANCELED, as does leaving
            // the prompt by back, so both keep this screen.
            if(resultCode==RESULT_OK)
            {
                finish();
            }
        }
        // The call is passed to super for every request code, including 111.
        super.onActivityResult(requestCode, resultCode, data);
    }





    public void onViewByLocationClick(View view)
    {
        // Setting the class on an empty intent is the same as the two-argument constructor used by
        // the other handlers.
        Intent contactScreenIntent = new Intent();
        contactScreenIntent.setClass(this, TrackerContactScreen.class);
        startActivity(contactScreenIntent);
    }

    public void onBlockedListClick(View view) {
        Intent blockedListIntent = new Intent(this, BlockedNumberListActivity.class);
        startActivity(blockedListIntent);
    }

    public void onRecordingListClick(View view) {
        Intent intCallRecordList = new Intent(this,CallRecordedListScreen.class);
        startActivity(intCallRecordList);
    }

    public void onCallLogClick(View view) {
        Intent callLogIntent = new Intent();
        callLogIntent.setClass(this, TrackerCallLogScreen.class);
        startActivity(callLogIntent);
    }

    public void onSearchContactClick(View view) {
        Intent inputScreen = new Intent(this, ContactScreen.class);
        startActivity(inputScreen);
    }

    public void onSettingScreenClick(View view) {
        Intent settingScreenIntent = new Intent(this,TrackerSettingScreen.class);
        startActivity(settingScreenIntent);
    }

    public void onHelp(View view) {
        Intent helpIntent = new Intent(this,HelpActivity.class);
        startActivity(helpIntent);
    }

    public void onClickSearchLocations(View v) {
        startActivity(new Intent(this, TrackerSearchScreen.class));
    }
}
