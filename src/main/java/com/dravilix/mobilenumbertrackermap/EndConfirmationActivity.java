/*
 * Asks whether to leave the app while showing a native ad in layoutAds and, when
 * AdSettings.shouldShowAd allows, an interstitial. It finishes with RESULT_OK on exit or
 * RESULT_CANCELED on cancel for the activity that started it.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;

public class EndConfirmationActivity extends Activity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.endconfirm);

       final  Button exitBtn = (Button)findViewById(R.id.btn_exit);
        final Button cancelBtn = (Button)findViewById(R.id.btn_cancel);



        LinearLayout linear = (LinearLayout) findViewById(R.id.layoutAds);
        NativeAdHelper.showNextAd(linear,EndConfirmationActivity.this);

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is the only result on which MainActivity finishes.
                setResult(RESULT_OK);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is also the default left by pressing back, so both keep the app
                // open.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // This check runs on every opening of the prompt, after both button listeners are set.
        if (AdSettings.shouldShowAd(getApplication()))
            AdSettings.showInterstitial();
    }
}
