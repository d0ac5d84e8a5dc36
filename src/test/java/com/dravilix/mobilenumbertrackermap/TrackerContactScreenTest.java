/*
 * Registers a US device, seeds one contact and six calls, and checks how the contact screen groups
 * the last week's calls by region. summary gives region headers and numbers in list order, so a
 * click on a header can be checked by comparing the rows it hides and shows again.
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

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TrackerTestRunner.class)
public class TrackerContactScreenTest {

    @Test
    public void lastWeeksCallsUnderRegionsMostFirstCollapsibleRowOpensDetail() {
        register("us");
        addContact("Alice Walker", "6502530000");
        addCall("+919876543210", earlierToday(), INCOMING_TYPE, null);
        addCall("+16502530000", at(1, 15, 5), MISSED_TYPE, null);
        addCall("6502530000", at(3, 10, 0), OUTGOING_TYPE, "Alice Walker");
        addCall("4155550123", at(3, 9, 0), MISSED_TYPE, null);
        addCall("2125550100", at(3, 8, 0), OUTGOING_TYPE, null);
        // 20 days back is outside the last week, so this call must not appear.
        addCall("3125550199", at(20, 12, 0), INCOMING_TYPE, null);

        TrackerContactScreen screen = start(TrackerContactScreen.class, null);
        RecyclerView list = screen.findViewById(R.id.recyclerview_call_log_to_block);

        // California comes first with three rows: +16502530000 twice (one logged as national
        // 6502530000 under the contact's name) and 4155550123. Punjab and New York have one row
        // each.
        String all = "California,+16502530000,+16502530000,+14155550123,Punjab,+919876543210,New York,+12125550100";
        assertEquals(all, summary(list, R.id.user_phone));
        list.getChildAt(0).performClick();
        // Clicking the California header hides its rows and leaves the header itself.
        assertEquals("California,Punjab,+919876543210,New York,+12125550100", summary(list, R.id.user_phone));
        list.getChildAt(0).performClick();
        assertEquals(all, summary(list, R.id.user_phone));

        // After the list is expanded again, child 1 is the first California row.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(NumberDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals("+16502530000", detail.getStringExtra("phoneNumber"));
    }

    @Test
    public void noCallsShowsTheEmptyMessage() {
        register("us");
        TrackerContactScreen screen = start(TrackerContactScreen.class, null);
        // With no calls, the list is hidden and the empty message is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_emptymsg).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerview_call_log_to_block).getVisibility());
    }
}
