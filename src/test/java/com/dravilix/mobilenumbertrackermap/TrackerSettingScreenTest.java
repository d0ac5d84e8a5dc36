/*
 * Tests the settings screen's three check boxes against the shared preferences file named after
 * app_name. stored and shown both render the callLog, notification and showmap values as "x y z"
 * in the same order, so the screen and the stored state compare as one string. The notification
 * box also schedules or cancels a weekly alarm, checked through ShadowAlarmManager.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(TrackerTestRunner.class)
public class TrackerSettingScreenTest {

    /**
     * JUnit creates a new instance for each test, so these fields are fresh in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), 0);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private String stored() {
        // Each flag defaults to true when unset, so stored shows "true" for any key the screen
        // never wrote.
        return prefs.getBoolean("callLog", true) + " " + prefs.getBoolean("notification", true) + " "
                + prefs.getBoolean("showmap", true);
    }

    private static String shown(TrackerSettingScreen s) {
        return ((CheckBox) s.findViewById(R.id.checkClose)).isChecked() + " "
                + ((CheckBox) s.findViewById(R.id.checkNotification)).isChecked() + " "
                + ((CheckBox) s.findViewById(R.id.checkBox_show_map)).isChecked();
    }

    @Test
    public void boxesShowStoredValuesAndStoreTicks() {
        // commit is synchronous, so the values are in place before the activity reads them.
        prefs.edit().putBoolean("callLog", false).putBoolean("notification", true).putBoolean("showmap", false).commit();
        TrackerSettingScreen screen = Robolectric.buildActivity(TrackerSettingScreen.class).setup().get();
        assertEquals("false true false", shown(screen));

        screen.findViewById(R.id.checkClose).performClick();
        assertEquals("true true false", stored());
        // A second activity reading "true true false" shows the tick was written to preferences,
        // not only to the box.
        assertEquals("true true false", shown(Robolectric.buildActivity(TrackerSettingScreen.class).setup().get()));
    }

    @Test
    public void mapAndNotificationBoxesSwitchOnlyTheirOwnSetting() {
        prefs.edit().putBoolean("callLog", false).putBoolean("notification", false).putBoolean("showmap", false).commit();
        TrackerSettingScreen screen = Robolectric.buildActivity(TrackerSettingScreen.class).setup().get();
        assertEquals("false false false", shown(screen));
        // No alarm is pending while notifications are off.
        assertNull(alarms.peekNextScheduledAlarm());

        // Ticking the notification box schedules the weekly alarm and leaves the map flag as it is.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.checkNotification).performClick();
        assertEquals("false true false", stored());
        assertEquals("false true false", shown(Robolectric.buildActivity(TrackerSettingScreen.class).setup().get()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger must fall within 60 s of seven days after the click, which allows for time
        // taken during the test.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 7 * DeviceStubs.DAY) < 60_000);

        screen.findViewById(R.id.checkBox_show_map).performClick();
        // Ticking the map box changes only showmap.
        assertEquals("false true true", stored());
        // Unticking it cancels the pending alarm, and the map flag stays on.
        screen.findViewById(R.id.checkNotification).performClick();
        assertEquals("false false true", stored());
        // Unticking the box leaves no alarm pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
