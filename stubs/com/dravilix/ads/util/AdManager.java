// Stand-in for the maker's ad service (AdManager): no ad ever loads or shows.
package com.dravilix.ads.util;

import android.app.Application;

public class AdManager {
    public static boolean shouldShowAd(Application app) { return false; }
    public static void showAd() {}
}
