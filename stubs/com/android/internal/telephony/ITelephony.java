// Stand-in for the hidden platform ITelephony: android-all 15's copy has no endCall() (the app's call blocker calls it), so this one must be the one loaded.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
