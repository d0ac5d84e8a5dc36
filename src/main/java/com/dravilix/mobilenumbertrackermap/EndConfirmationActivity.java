package com.dravilix.mobilenumbertrackermap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;

/**
 * Exit prompt started by MainActivity with request code 111.
 */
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
                // -1 is RESULT_OK, the only result on which MainActivity finishes.
                setResult(-1);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is RESULT_CANCELED, as is the default left by pressing back, so both keep the
                // app open.
                setResult(0);
                finish();
            }
        });

        if (AdSettings.shouldShowAd(getApplication()))
            AdSettings.showInterstitial();
    }
}
