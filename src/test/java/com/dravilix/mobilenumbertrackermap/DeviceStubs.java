package com.dravilix.mobilenumbertrackermap;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import devicestub.DeviceProvider;
import devicestub.DeviceTelephony;

/** The host's part for tests: registers the device stand-ins and adds rows through ContentResolver. */
public final class DeviceStubs {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private DeviceStubs() {
    }

    /**
     * Registers the contacts/call-log stand-in and the phone service (which the host lacks, so that
     * ending a call reaches it), and sets the SIM country (lower-case ISO code).
     * AsyncTasks then run their background part at once, so idling the main looper finishes them.
     */
    public static Context register(String simCountry) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
        TelephonyManager.setupITelephonyForTest(new DeviceTelephony());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        return app;
    }

    public static void addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        v.put(PhoneLookup.NUMBER, number);
        resolver().insert(Contacts.CONTENT_URI, v);
    }

    /** A call of the given type (Calls.INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE) at the given time. */
    public static void addCall(String number, long date, int type, String cachedName) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.DATE, date);
        v.put(Calls.TYPE, type);
        v.put(Calls.DURATION, type == Calls.MISSED_TYPE ? 0 : 60);
        v.put(Calls.NEW, type == Calls.MISSED_TYPE ? 1 : 0);
        v.put(Calls.CACHED_NAME, cachedName);
        resolver().insert(Calls.CONTENT_URI, v);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
