// Stand-in for the maker's ad service (BannerAdLoader): no banner loads, the container stays empty.
package com.dravilix.ads.util;

import android.app.Activity;
import android.widget.LinearLayout;

public class BannerAdLoader {
    public static void loadBanner(LinearLayout container, Activity activity) {}
}
