/*
 * Opens the per-number call log with a formatted US number. It checks that only calls to that
 * number, stored with or without +1, are listed under the time-range headers, and it checks the
 * row text, call-type icon and map behaviour.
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
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(TrackerTestRunner.class)
public class ContactCallLogActivityTest {

    @Test
    public void onlyThatNumbersCallsWithOrWithoutCountryCodeGroupedByTime() {
        // A US SIM country makes the plain and +1 forms of 650 253 0000 match the formatted extra.
        register("us");
        addCall("6502530000", at(3, 20, 40), INCOMING_TYPE, "Alice Walker");
        addCall("+16502530000", at(1, 12, 0), MISSED_TYPE, null); // noon
        // A different number, which must not appear.
        addCall("2125550100", at(1, 16, 0), OUTGOING_TYPE, null);

        ContactCallLogActivity screen = start(ContactCallLogActivity.class, new Intent().putExtra("phoneNumber", "+1 650 253 0000"));
        RecyclerView list = screen.findViewById(R.id.recyclerview_call_log_to_block);

        // Each matching call shows as +16502530000 whichever form it was stored in. Today has no
        // rows, the noon call is under Yesterday, and both calls appear in the longer ranges.
        String two = "+16502530000,+16502530000";
        assertEquals("Today,Yesterday,+16502530000,Last 7 days," + two + ",Last 30 days," + two + ",All," + two,
                summary(list, R.id.user_phone));
        // Rows go header, call, header, call, call, so row 2 is yesterday's call. Inside a range
        // the newer call comes first, so row 5 is the call from three days back.
        List<View> rows = rows(list);
        // Yesterday's missed call has no contact name, a d-MMM-yyyy date, the time with spaced
        // colons, and the number's place.
        assertEquals("Unknown|+16502530000|" + new SimpleDateFormat("d-MMM-yyyy").format(at(1, 0, 0)) + "|12 : 00 PM|Mountain View,California",
                text(rows.get(2)));
        assertEquals(R.drawable.ic_call_missed, icon(rows.get(2)));
        assertTrue(text(rows.get(5)).matches("Alice Walker\\|\\+16502530000\\|.*\\|8 : 40 PM\\|.*"));
        assertEquals(R.drawable.ic_call_received, icon(rows.get(5)));
        // A holder bound to row 2 and then rebound to row 5 must not open the map with row 2's
        // result before row 5's lookup returns.
        mapWaitsForTheRowsOwnLookup(screen, list, 2, 5, "Mountain View");
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_call_type)).getDrawable()).getCreatedFromResId();
    }
}
