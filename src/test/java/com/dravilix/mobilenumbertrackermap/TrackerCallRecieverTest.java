/*
 * Drives the phone-state receiver by setting the shadow TelephonyManager's call state and
 * broadcasting ACTION_PHONE_STATE_CHANGED, then advancing the looper one second per state. reset
 * runs before each test: it registers the US device again, clears the receiver's static listener
 * by reflection, and installs a telephony hook whose endCall adds the ringer mode at that moment
 * to ended. Tests then check blocked calls in CallLogDatabase, the ringer mode, started activities
 * and notifications. target finds a notification by its text's hashCode used as the id and returns
 * the intent its content PendingIntent holds.
 */
package com.dravilix.mobilenumbertrackermap;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dravilix.mobilenumbertrackermap.broadcastreceiver.TrackerCallReciever;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedCallLogListActivity;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The instrumented package lets the receiver's time reads follow the looper clock that state and
 * idleFor advance, so call lengths in the tests are measured in looper time.
 */
@RunWith(TrackerTestRunner.class)
@Config(instrumentedPackages = "com.dravilix.mobilenumbertrackermap.broadcastreceiver")
public class TrackerCallRecieverTest {

    /**
     * Static so that reset, state and block can be shared with other test classes through this one
     * app.
     */
    static Application app;
    /** The ringer mode at each endCall the app made. */
    static final List<Integer> ended = new ArrayList<>();
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        reset();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Clears the endCall hook so it cannot fire in a later test that sets no hook of its own.
        tearDownTelephony();
    }

    static void tearDownTelephony() {
        TelephonyManager.setupITelephonyForTest(null);
    }

    /**
     * The host's telephony cannot end a call, so the phone service the app's getITelephony lookup
     * returns is this stand-in, which notes the ringer mode.
     */
    static void reset() throws Exception {
        app = (Application) DeviceStubs.register("us");
        Field listener = TrackerCallReciever.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // Without this, a listener registered on an earlier test's app would stay, and the first
        // broadcast here would not register a new one.
        listener.set(null, null);
        ended.clear();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Reading the ringer mode inside endCall lets the tests check that the ringer was silenced
        // before the call was ended.
        TelephonyManager.setupITelephonyForTest(() -> ended.add(audio.getRingerMode()));
    }

    /**
     * The device reports the state and sends PHONE_STATE; the first broadcast registers the
     * listener. Each state lasts a second of the host's clock, which the receiver's package reads.
     */
    static void state(int state, String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void block(String entry, String rule) {
        // Only the entry and the match rule vary in these tests. A null rule matches a whole
        // number or a contact name, "Starts With" matches a prefix and "Ends With" matches a
        // suffix.
        new CallLogDatabase(app).insertContact("", entry, "", "", "", "0", rule);
    }

    private Intent target(String text) {
        Notification n = shadowOf(nm).getNotification(text.hashCode());
        // Checking the text as well guards against another message whose hash happens to be the
        // same id.
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Where the splash sends a notification's intent (at once, or after its wait on later runs). */
    private Intent throughSplash(Intent intent) {
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(TrackerSplashScreen.class, intent).setup();
        // 7 s of looper time covers the splash's wait on later runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void blockedNumberIsSilencedEndedStoredAndNotified() {
        block("4155550123", null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        state(CALL_STATE_RINGING, "4155550123");

        // endCall ran once, while the ringer was silent; the next line shows the earlier vibrate
        // mode was put back afterwards.
        assertEquals(Arrays.asList(AudioManager.RINGER_MODE_SILENT), ended);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertNull(shadowOf(app).getNextStartedService());
        Intent open = target("Recent incoming call from 4155550123 is blocked");
        assertEquals(BlockedCallLogListActivity.class.getName(), open.getComponent().getClassName());
        BlockedCallLogListActivity list = Robolectric.buildActivity(BlockedCallLogListActivity.class, open).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.recyclerview_blocked_call_log_list)).getAdapter().getCount());
    }

    @Test
    public void contactNameAndFilterRulesBlockAndTheOthersRingThrough() {
        DeviceStubs.addContact("Bob Martinez", "2125550100");
        block("Bob Martinez", null);
        block("+1702", "Starts With");
        block("9999", "Ends With");
        // One number for each rule (contact name, +1702 prefix, 9999 suffix) and one that matches
        // none. The first three are stored as blocked, ended and notified as blocked; only the
        // fourth gets the block prompt.
        for (String number : new String[] { "2125550100", "+17025550142", "3125559999", "6175550000" }) {
            state(CALL_STATE_RINGING, number);
            state(CALL_STATE_IDLE, null);
        }
        assertEquals(3, new CallLogDatabase(app).getBlockedCalls().getCount());
        assertEquals(3, ended.size());
        target("Recent incoming call from Bob Martinez is blocked");
        target("Recent incoming call from +17025550142 is blocked");
        target("Recent incoming call from 3125559999 is blocked");
        target("Block number 6175550000? Easily block unwanted calls.");
        // A number that was blocked never gets the block prompt.
        assertNull(shadowOf(nm).getNotification("Block number 3125559999? Easily block unwanted calls.".hashCode()));
    }

    @Test
    public void missedCallOpensMissedScreenAndNotifiesByCaller() {
        DeviceStubs.addContact("Bob Martinez", "2125550100");
        state(CALL_STATE_RINGING, "2125550100");
        state(CALL_STATE_IDLE, null);
        Intent missed = shadowOf(app).getNextStartedActivity();
        assertEquals(MissedCallScreen.class.getName(), missed.getComponent().getClassName());
        assertEquals("2125550100", missed.getStringExtra("number"));
        // The double space in the expected text is part of the app's message. On the way through
        // the splash, the detail screen receives the caller's name and a location derived from the
        // number.
        Intent detail = throughSplash(target("Received missed call by  Bob Martinez. Checkout call details."));
        assertEquals(NumberDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals("Bob Martinez", detail.getStringExtra("textviewContactName"));
        assertEquals("New York", detail.getStringExtra("contactLocation"));

        state(CALL_STATE_RINGING, "4155550123");
        state(CALL_STATE_IDLE, null);
        // Two notifications: the missed call from the contact and the block prompt for the unknown
        // number.
        assertEquals(2, shadowOf(nm).size());
        Intent confirm = throughSplash(target("Block number 4155550123? Easily block unwanted calls."));
        assertEquals(BlockConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("4155550123", confirm.getStringExtra("phoneNumber"));
        // The confirmation screen receives the number and its region under the "location" extra.
        assertEquals("California", confirm.getStringExtra("location"));
    }

    @Test
    public void answeredCallOpensRecentLogAndShortUnknownCallsGetTheBlockPrompt() {
        DeviceStubs.addContact("Bob Martinez", "2125550100");
        // Each pair is a number and how many seconds the call stays off-hook. The test expects one
        // prompt, for the 30 s unknown call; the 10 s contact call and the 90 s unknown call get
        // none.
        String[][] calls = { { "2125550100", "10" }, { "4155550123", "90" }, { "6175550000", "30" } };
        for (String[] call : calls) {
            state(CALL_STATE_RINGING, call[0]);
            state(CALL_STATE_OFFHOOK, null);
            // This adds the call's length on top of the one second that each state already takes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(call[1])));
            state(CALL_STATE_IDLE, null);
            assertEquals(RecentCallLogScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Only one notification remains after all three calls.
        assertEquals(1, shadowOf(nm).size());
        target("Block number 6175550000? Easily block unwanted calls.");

        // With the call log turned off, an answered call opens no screen.
        ContactHelper.setCallLogEnabled(app, false);
        state(CALL_STATE_RINGING, "2125550100");
        state(CALL_STATE_OFFHOOK, null);
        state(CALL_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
