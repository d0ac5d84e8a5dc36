/*
 * Tests the splash screen's two paths. On a first run it schedules an alarm seven days ahead,
 * stores firsttime as false and opens MainActivity at once. On a later run (firsttime already
 * false) it waits 7 s of looper time and then opens the screen named by the "extra_outside_intent"
 * extra, or home when there is none. laterRun sets up that path and checks that nothing opens
 * before the 7 s end.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(TrackerTestRunner.class)
public class TrackerSplashScreenTest {

    @Test
    public void firstRunSchedulesWeeklyAlarmStoresFlagAndOpensHome() {
        Context app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        // No firsttime flag is stored yet, so the first-run path is taken.
        TrackerSplashScreen splash = Robolectric.buildActivity(TrackerSplashScreen.class).setup().get();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // 7 × 24 × 60 × 60 × 1000 = 604_800_000 ms.
        long sevenDays = 7L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - sevenDays) < 60_000);
        assertFalse(app.getSharedPreferences(app.getString(R.string.app_name), 0).getBoolean("firsttime", true));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes once it has started home.
        assertTrue(splash.isFinishing());
    }

    /** A later run: the ad never calls back, so the splash leaves after its 7 s. */
    private static Intent laterRun(String screen) {
        Context app = RuntimeEnvironment.getApplication();
        // A stored false for firsttime selects the later-run path.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("firsttime", false).commit();
        Intent start = new Intent(app, TrackerSplashScreen.class).putExtra("extra_outside_intent", screen)
                .putExtra("phoneNumber", "6502530000").putExtra("name", "Ann").putExtra("location", "California");
        TrackerSplashScreen splash = Robolectric.buildActivity(TrackerSplashScreen.class, start).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // At 6.9 s nothing has started; the last 100 ms brings it to 7.0 s, which pins the wait to
        // 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void laterRunOpensHomeAfterSevenSeconds() {
        Intent next = laterRun(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Left with back during the wait, the splash opens nothing.
        TrackerSplashScreen left = Robolectric.buildActivity(TrackerSplashScreen.class).setup().get();
        // Back is pressed during the wait; 8 s, past the 7 s mark, still opens nothing.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(left).getNextStartedActivity());
        // No alarm is pending, since a later run does not schedule one.
        assertNull(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm());
    }

    @Test
    public void outsideIntentRoutesToItsScreenWithRenamedExtras() {
        Intent block = laterRun("BLOCKCONFIRMATION");
        assertEquals(BlockConfirmationActivity.class.getName(), block.getComponent().getClassName());
        // The confirmation screen receives the three extras under the same names.
        assertEquals("6502530000 Ann California", block.getStringExtra("phoneNumber") + " "
                + block.getStringExtra("name") + " " + block.getStringExtra("location"));

        Intent detail = laterRun("CALLERDETAIL");
        assertEquals(NumberDetailScreen.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the name as "textviewContactName" and the location as
        // "contactLocation".
        assertEquals("6502530000 Ann California", detail.getStringExtra("phoneNumber") + " "
                + detail.getStringExtra("textviewContactName") + " " + detail.getStringExtra("contactLocation"));

        Intent recordings = laterRun("CONTACTRECORDINGLIST");
        assertEquals(ContactRecordingListActivity.class.getName(), recordings.getComponent().getClassName());
        assertEquals("6502530000 Ann California", recordings.getStringExtra("phoneNumber") + " "
                + recordings.getStringExtra("name") + " " + recordings.getStringExtra("location"));

        // "TIMELIST" opens the call log screen.
        assertEquals(TrackerCallLogScreen.class.getName(), laterRun("TIMELIST").getComponent().getClassName());
    }
}
