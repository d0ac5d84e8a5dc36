/*
 * Shows a help screen with an animated GIF loaded from a resource URI and an end ad in
 * adViewBottom. When AdSettings.shouldShowAd allows, it shows an interstitial on opening, on back
 * and on close.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;

import pl.droidsonroids.gif.GifImageView;

public class HelpActivity extends Activity
{

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        loadGif();

        LinearLayout linear = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showEndAd(this, linear);

        if(AdSettings.shouldShowAd(getApplication()))
        AdSettings.showInterstitial();

    }

    private void loadGif() {
        GifImageView gifImageView = (GifImageView)findViewById(R.id.gifImageview);
        // The URI is built from the package name and a numeric resource id; postInvalidate asks
        // for a redraw once the image is set.
        gifImageView.setImageURI(Uri.parse("android.resource://"+this.getPackageName()+"/2131099648"));
        gifImageView.postInvalidate();
    }

    @Override
    public void onBackPressed() {
        if(AdSettings.shouldShowAd(getApplication()))
        AdSettings.showInterstitial();
        super.onBackPressed();
    }

    /**
     * Close handler: it behaves like back, including the interstitial check, but calls finish
     * directly.
     */
    public void onClose(View v)
    {
        if(AdSettings.shouldShowAd(getApplication()))
        AdSettings.showInterstitial();
        finish();
    }
}
