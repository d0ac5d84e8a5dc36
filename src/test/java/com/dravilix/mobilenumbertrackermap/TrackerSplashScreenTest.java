package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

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

        TrackerSplashScreen splash = Robolectric.buildActivity(TrackerSplashScreen.class).setup().get();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        long sevenDays = 7L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - sevenDays) < 60_000);
        assertFalse(app.getSharedPreferences(app.getString(R.string.app_name), 0).getBoolean("firsttime", true));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
