// Stand-in for the maker's ad service (NativeAdHelper): no ad loads, the containers stay empty.
package com.dravilix.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class NativeAdHelper {
    public static void showNextAd(LinearLayout container, Activity activity) {}
    public static void loadNativeAd(Activity activity, LinearLayout container) {}
    public static void loadNativeAd(LinearLayout container, Activity activity) {}
    public static void showEndAd(Activity activity, LinearLayout container) {}
    public static void showEndAd(LinearLayout container, Activity activity) {}
    public static void loadEndAd(Context context) {}
}
