/*
 * Seeds a US device with a contact that has a photo and five calls on different days, starts the
 * call log screen, and reads its list through the CallLogTestViews helpers. summary joins the
 * section headers and row numbers in list order, which shows which range each call falls under.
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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TrackerTestRunner.class)
public class TrackerCallLogScreenTest {

    @Test
    public void callsListedUnderEachTimeRange() throws Exception {
        ContactScreenTest.addRedPhotoContact(register("us"), "Alice Brown", "+16502530000");
        addCall("2125550100", at(3, 10, 0), OUTGOING_TYPE, null);
        addCall("+919876543210", earlierToday(), INCOMING_TYPE, null);
        addCall("4155550123", at(40, 10, 0), INCOMING_TYPE, null);
        addCall("+16502530000", at(1, 15, 5), MISSED_TYPE, null);
        addCall("3125550199", at(20, 10, 0), MISSED_TYPE, null);

        TrackerCallLogScreen screen = start(TrackerCallLogScreen.class, null);
        RecyclerView list = screen.findViewById(R.id.recyclerview_call_log_to_block);

        String in = "+919876543210,+16502530000";
        // The ranges are cumulative: Today holds one call, Yesterday adds the missed one, and each
        // wider range repeats every call in the narrower ones and adds its own. National numbers
        // are shown with a +1 prefix.
        assertEquals("Today,+919876543210,Yesterday,+16502530000,Last 7 days," + in + ",+12125550100,Last 30 days," + in
                + ",+12125550100,+13125550199,All," + in + ",+12125550100,+13125550199,+14155550123", summary(list, R.id.user_phone));

        // Each row opens the detail with its own number and place, not those of the row looked up last.
        List<View> rows = rows(list);
        String opened = "";
        // Indexes 1 and 3 are the first rows under the Today and Yesterday headers (0 and 2 are
        // the headers themselves).
        for (int i : new int[]{1, 3}) {
            rows.get(i).performClick();
            Intent detail = shadowOf(screen).getNextStartedActivity();
            opened += detail.getStringExtra("phoneNumber") + " " + detail.getStringExtra("contactLocation") + ";";
        }
        // The two places differ, so each click had to carry its own row's lookup result.
        assertEquals("+919876543210 Punjab;+16502530000 Mountain View,California;", opened);
        mapWaitsForTheRowsOwnLookup(screen, list, 1, 3, "Mountain View");

        // A caller who is a contact with a photo shows it once the rows are bound again.
        assertTrue(NumberDetailScreenTest.turnsRed(rows(list).get(3).findViewById(R.id.user_image), 5000));
    }
}
