// Stand-in for the maker's ad service (AdSettings): no ad ever loads or shows.
package com.dravilix.ads;

import android.app.Application;

public class AdSettings {
    public interface AdManagerListener { void onAdsLoaded(); }

    // The listener is never called back: no ad ever loads.
    public static void loadAds(Application app, AdManagerListener listener) {}
    public static void loadAd(Application app, AdManagerListener listener) {}
    public static boolean shouldShowAd(Application app) { return false; }
    public static boolean isInterstitialReady(Application app) { return false; }
    public static boolean isAdLoaded(Application app) { return false; }
    public static boolean isAdEnabled(Application app) { return false; }
    public static void showInterstitial() {}
    public static void showInterstitialAd() {}
    public static void showAd() {}
}
