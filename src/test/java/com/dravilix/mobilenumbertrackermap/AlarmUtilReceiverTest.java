/*
 * Checks the weekly alarm from AlarmScheduler. When it fires, it should post a review notification
 * that opens the splash screen and arm the next alarm seven days ahead, unless notifications were
 * turned off first. Each test fires the scheduled alarm through the shadow alarm manager and idles
 * the main looper so that the receiver's work runs before the assertions.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dravilix.mobilenumbertrackermap.calllog.AlarmScheduler;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(TrackerTestRunner.class)
public class AlarmUtilReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void weeklyAlarmPostsReviewNotificationAndSchedulesNext() {
        long before = System.currentTimeMillis();
        AlarmScheduler.scheduleWeeklyAlarm(app);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // as the system does after the 7 days
        // Runs the broadcast that fireAlarm queued on the main looper. Without it, nothing has
        // been posted or scheduled yet.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Review your calls of the past week", shadowOf(posted).getContentText());
        assertEquals(TrackerSplashScreen.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The next trigger must fall within one minute of the start time plus seven days. That
        // margin covers the time the test itself takes.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - before - 7 * DeviceStubs.DAY) < 60_000);
    }

    @Test
    public void withNotificationsOffNoNewAlarmIsSet() {
        AlarmScheduler.scheduleWeeklyAlarm(app);
        // Turned off after scheduling but before firing, so the setting is read when the alarm
        // goes off.
        ContactHelper.setNotificationEnabled(app, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // One notification is still posted; only the next alarm is skipped.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
