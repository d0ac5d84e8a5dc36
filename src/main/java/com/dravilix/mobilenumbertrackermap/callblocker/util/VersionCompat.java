/*
 * Reports whether the running API level is Honeycomb or newer, which the contact query uses to
 * choose a column.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.util;

import android.os.Build;

public class VersionCompat {
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
