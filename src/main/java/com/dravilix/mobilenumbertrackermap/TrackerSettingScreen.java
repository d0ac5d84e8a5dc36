/*
 * Settings screen whose three checkboxes mirror preferences held by ContactHelper: call log,
 * notification and show-map. onResume reloads each box from the stored values every time the
 * screen becomes visible. itemClicked writes a box's new state back when it is clicked. The
 * notification toggle also calls AlarmScheduler.scheduleWeeklyAlarm after saving, so the alarm
 * follows the stored flag. Opening the screen and pressing back each show an interstitial when one
 * is ready.
 */
package com.dravilix.mobilenumbertrackermap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.calllog.AlarmScheduler;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;

public class TrackerSettingScreen extends AppCompatActivity {

    private CheckBox callLogCheckBox;
    private CheckBox notificationCheckBox;
    private CheckBox mapCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        callLogCheckBox = (CheckBox) findViewById(R.id.checkClose);
        notificationCheckBox = (CheckBox) findViewById(R.id.checkNotification);

        mapCheckBox = (CheckBox) findViewById(R.id.checkBox_show_map);

        //update bottom ad
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(bottomLayout, this);
        //interstitial ad showing
        if (AdSettings.isInterstitialReady(getApplication()))
            AdSettings.showInterstitial();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.isInterstitialReady(getApplication())) {
            AdSettings.showInterstitial();
        }
        super.onBackPressed();
    }

    /**
     * Takes the clicked view as a CheckBox and saves its checked state to the preference matching
     * its id; ids not listed change nothing.
     */
    public void itemClicked(View v) {
        //code to check if this checkbox is checked!
        CheckBox checkBox = (CheckBox) v;

        switch (v.getId()) {
            case R.id.checkBox_show_map:

                ContactHelper.setShowMapEnabled(this, checkBox.isChecked());
                break;

            case R.id.checkNotification:
                //notification initiation
                if (checkBox.isChecked()) {
                    // The flag is saved before the alarm call, so the scheduler sees the new
                    // value.
                    ContactHelper.setNotificationEnabled(this, true);
                    // Enabling schedules the weekly alarm; disabling cancels it and sets none.
                    AlarmScheduler.scheduleWeeklyAlarm(this);
                } else {
                    ContactHelper.setNotificationEnabled(this, false);
                    AlarmScheduler.scheduleWeeklyAlarm(this);
                }
                break;

            case R.id.checkClose:

                ContactHelper.setCallLogEnabled(this, checkBox.isChecked());

                break;


        }
    }

    @Override
    protected void onResume() {
        // Loading happens on every resume, so values changed elsewhere show when the user returns.
        // setChecked does not fire click handling, so loading writes nothing back.
        callLogCheckBox.setChecked(ContactHelper.isCallLogEnabled(this));
        notificationCheckBox.setChecked(ContactHelper.isNotificationEnabled(this));
        mapCheckBox.setChecked(ContactHelper.isShowMapEnabled(this));

        super.onResume();
    }
}
