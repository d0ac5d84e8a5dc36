/*
 * Splash screen that decides which activity comes next and then closes. On first run it schedules
 * the weekly alarm and starts ad loading without waiting. It records that the first run is done
 * and leaves at once. On later runs it waits for whichever comes first, the ads-loaded callback or
 * a 7-second timer. The launched flag makes sure only the first of these opens a screen.
 * launchNextScreen picks the target from the "extra_outside_intent" extra and passes on the name,
 * number and location extras.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.dravilix.ads.AdSettings;
import com.dravilix.mobilenumbertrackermap.calllog.AlarmScheduler;
import com.dravilix.mobilenumbertrackermap.calllog.Screen;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;

public class TrackerSplashScreen extends Activity implements AdSettings.AdManagerListener {

    /**
     * Set just before the next screen starts; both the timer and onAdsLoaded check it, so the next
     * screen is opened at most once.
     */
    private boolean launched;
    /**
     * Timeout in milliseconds before the next screen opens even if ads have not loaded.
     */
    private long splashDelayMillis = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_splash);


        if (isFirstRun()) {
            AlarmScheduler.scheduleWeeklyAlarm(this);

            // A null listener means no onAdsLoaded callback on first run; the screen moves on
            // immediately.
            AdSettings.loadAds(getApplication(), null);

            // The flag is saved before leaving, so every later launch takes the waiting path.
            markFirstRunDone();
            launchNextScreen();
        } else {

            //wait for the loading of ad finish before showing main activity. A splash the
            // user has left (back) opens nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!launched && !isFinishing())
                        launchNextScreen();
                }
            }, splashDelayMillis);

            // Registering this activity makes onAdsLoaded race against the timer posted above.
            AdSettings.loadAds(getApplication(), this);

        }


    }

    /**
     * MainActivity is the default when the extra is null or matches no Screen value.
     * NumberDetailScreen receives the name and location under "textviewContactName" and
     * "contactLocation"; the other targets get "name" and "location".
     */
    private void launchNextScreen() {
        String screen = getIntent().getStringExtra("extra_outside_intent");
        String name = getIntent().getStringExtra("name");
        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        String location = getIntent().getStringExtra("location");
        Intent intent = new Intent(this, MainActivity.class);
        if (screen != null && screen.equals(Screen.BLOCKCONFIRMATION.toString())) {
            intent = new Intent(this, BlockConfirmationActivity.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("name", name);
            intent.putExtra("location", location);
        } else if (screen != null && screen.equals(Screen.CALLERDETAIL.toString())) {
            intent = new Intent(this, NumberDetailScreen.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("textviewContactName", name);
            intent.putExtra("contactLocation", location);
        } else if (screen != null && screen.equals(Screen.CONTACTRECORDINGLIST.toString())) {
            intent = new Intent(this, ContactRecordingListActivity.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("name", name);
            intent.putExtra("location", location);
        } else if (screen != null && screen.equals(Screen.TIMELIST.toString())) {
            // The call log screen gets none of the name, number or location extras.
            intent = new Intent(this, TrackerCallLogScreen.class);
        }
        launched = true;
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onAdsLoaded() {
        if (!launched && !isFinishing())
            launchNextScreen();
    }

    /**
     * The preference file is named after the app_name string; a missing "firsttime" key counts as
     * a first run.
     */
    private boolean isFirstRun() {
        SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.app_name), Activity.MODE_PRIVATE);
        return mSharedPreferences.getBoolean("firsttime", true);

    }

    private void markFirstRunDone() {
        SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.app_name), Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("firsttime", false);
        // commit writes synchronously, so the flag is stored before the next screen starts.
        edit.commit();

    }
}
