/*
 * Checks the blocked-call history screen. It is empty at first. Two calls are then written
 * straight into CallLogDatabase and the screen is paused and resumed. It must then list them
 * newest first, with Unknown for the call without a name and with times relative to now.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerTestRunner;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;
import com.dravilix.mobilenumbertrackermap.model.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(TrackerTestRunner.class)
public class BlockedCallLogListActivityTest {

    @Test
    public void showsBlockedCallsNewestFirst() {
        ActivityController<BlockedCallLogListActivity> screen = Robolectric.buildActivity(BlockedCallLogListActivity.class).setup();
        ListView rows = screen.get().findViewById(R.id.recyclerview_blocked_call_log_list);
        assertTrue(screen.get().findViewById(android.R.id.empty).isShown());

        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now); // the framework's clock (relative times) is the host's own
        CallLogDatabase db = new CallLogDatabase(screen.get());
        db.insertBlockedCall(new CallLogEntry("+16502530000", "Alice", now - 3 * 3600_000L, 0, false, Calls.INCOMING_TYPE, "California"));
        db.insertBlockedCall(new CallLogEntry("+12125550100", null, now - 5 * 60_000L, 0, false, Calls.INCOMING_TYPE, "New York"));
        // Pausing and resuming the screen lets it read the two new rows, which were written
        // without its knowledge; idling runs the work that posted.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The call 5 minutes old comes before the one 3 hours old although it was inserted second,
        // and its null name shows as Unknown.
        assertEquals("Unknown +12125550100 5 minutes ago|Alice +16502530000 3 hours ago", row(rows, 0) + "|" + row(rows, 1));
        assertTrue(!screen.get().findViewById(android.R.id.empty).isShown());
    }

    /**
     * Joins the name, number and last-call time texts of child i with spaces.
     */
    private static String row(ListView rows, int i) {
        View row = rows.getChildAt(i);
        return ((TextView) row.findViewById(R.id.textview_contact_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.textview_contact_number)).getText() + " "
                + ((TextView) row.findViewById(R.id.textview_number_last_call_time)).getText();
    }
}
