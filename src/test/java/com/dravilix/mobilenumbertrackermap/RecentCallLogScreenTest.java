/*
 * Opens the recent call log over calls seeded at whole-hour offsets. The tests check row order,
 * where each tap on the first row leads, and that destroying the screen ends its photo loader
 * thread. They also check the view type each row gets. Row intents pass through the splash screen,
 * so they are read from the application and unwrapped by viaSplash before their target is checked.
 */
package com.dravilix.mobilenumbertrackermap;

import static android.provider.CallLog.Calls.*;
import static com.dravilix.mobilenumbertrackermap.CallLogTestViews.*;
import static com.dravilix.mobilenumbertrackermap.DeviceStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(TrackerTestRunner.class)
public class RecentCallLogScreenTest {

    private static final long HOUR = 3_600_000, NOW = System.currentTimeMillis();

    private static RecyclerView open() {
        // Starts the screen with no intent.
        return start(RecentCallLogScreen.class, null).findViewById(R.id.recyclerview);
    }

    @Test
    public void newestFirstRowOpensBlockRecordingsAndDetailThroughTheSplash() {
        register("us");
        addContact("Alice Walker", "6502530000");
        addCall("2125550100", NOW - 3 * HOUR, OUTGOING_TYPE, null);
        addCall("6502530000", NOW - HOUR, INCOMING_TYPE, "Alice Walker");
        addCall("+919876543210", NOW - 2 * HOUR, MISSED_TYPE, null);

        RecyclerView list = open();
        // Rows come newest first (1, 2, then 3 hours ago), and each number shows a country prefix,
        // e.g. "6502530000" appears as "+16502530000".
        assertEquals("+16502530000,+919876543210,+12125550100", summary(list, R.id.txt_contact_information));
        View row = list.getChildAt(0);
        assertEquals("Alice Walker", opened(row.findViewById(R.id.img_blocked_icon), BlockConfirmationActivity.class).getStringExtra("name"));
        assertEquals("Alice Walker", opened(row.findViewById(R.id.imageRecordedCall), ContactRecordingListActivity.class).getStringExtra("name"));
        Intent detail = opened(row, NumberDetailScreen.class);
        assertEquals("Alice Walker", detail.getStringExtra("textviewContactName"));
        // The location extra has no space after the comma.
        assertEquals("Mountain View,California", detail.getStringExtra("contactLocation"));
    }

    /** Clicks, follows the intent sent through the splash, checks the screen and number. */
    private static Intent opened(View clicked, Class<?> screen) {
        clicked.performClick();
        // The next started intent is read from the application's shadow, not the activity's.
        Intent next = viaSplash(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals("+16502530000", next.getStringExtra("phoneNumber"));
        return next;
    }

    @Test
    public void leavingEndsTheScreensPhotoLoaderThread() throws Exception {
        register("us");
        // Threads that existed before the screen, so only one started by this screen can match.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<RecentCallLogScreen> screen = Robolectric.buildActivity(RecentCallLogScreen.class).setup();
        Thread loader = null;
        // Up to 500 checks 10 ms apart, until a new thread with that class name exists and has
        // left RUNNABLE, meaning its looper is waiting.
        for (int i = 0; i < 500 && (loader == null || loader.getState() == Thread.State.RUNNABLE); i++) {
            Thread.sleep(10); // until its looper waits for work
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getClass().getName().endsWith("ContactImageLoader$LooperThread")) loader = t;
            }
        }
        screen.destroy();
        // If no loader thread was found, loader is null here and the test errors.
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void rowWithTheSameNumberAsTheRowAboveGetsType1() {
        register("us");
        // Two null numbers in a row check that missing numbers are not treated as repeats.
        String[] numbers = {"2125550100", "2125550100", null, null, "4155550123", "2125550100"};
        for (int i = 0; i < numbers.length; i++) addCall(numbers[i], NOW - (i + 1) * HOUR, INCOMING_TYPE, null);

        RecyclerView.Adapter<?> adapter = open().getAdapter();
        String types = "";
        for (int p = 0; p < adapter.getItemCount(); p++) types += adapter.getItemViewType(p);
        // Only the second row gets 1, since it repeats the row above; the null after a null gets
        // 0, and the last "2125550100" follows "4155550123", so it gets 0.
        assertEquals("010000", types);
    }
}
