/*
 * Seeds calls at whole-hour offsets before the current time and opens the missed-call screen for
 * one number. The header shows the caller's name, the date of the newest missed call, the number
 * and its region. The list below holds the calls that follow the newest run of missed calls from
 * that number, or every call when another number missed most recently. Dialing from the header or
 * from a row's photo starts a call and finishes the screen, while the last button opens the call
 * log through the splash.
 */
package com.dravilix.mobilenumbertrackermap;

import static android.provider.CallLog.Calls.*;
import static com.dravilix.mobilenumbertrackermap.CallLogTestViews.*;
import static com.dravilix.mobilenumbertrackermap.DeviceStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;

@RunWith(TrackerTestRunner.class)
public class MissedCallScreenTest {

    /**
     * NOW is read once when the class loads, so every offset in both tests shares the same base.
     */
    private static final long HOUR = 3_600_000, NOW = System.currentTimeMillis();
    private static final String ALICE = "+16502530000";

    @Test
    public void newestMissedCallThenCallsBeforeItsRunCallDialsCallLogOpensTimeList() {
        register("us");
        addContact("Alice Walker", "6502530000");
        // newest first: Alice missed twice (the run), another missed, Alice missed, another answered
        addCall(ALICE, NOW - HOUR, MISSED_TYPE, "Alice Walker");
        addCall(ALICE, NOW - 2 * HOUR, MISSED_TYPE, "Alice Walker");
        addCall("+12125550100", NOW - 3 * HOUR, MISSED_TYPE, null);
        addCall(ALICE, NOW - 4 * HOUR, MISSED_TYPE, "Alice Walker");
        addCall("+919876543210", NOW - 5 * HOUR, INCOMING_TYPE, null);

        MissedCallScreen screen = start(MissedCallScreen.class, new Intent().putExtra("number", ALICE));
        // Formatted with the default locale and time zone, matching the header's date part before
        // the ", ".
        String date = new SimpleDateFormat("d-MMM-yyyy").format(NOW - HOUR);
        assertTrue(text(screen.findViewById(R.id.linear_missed_call)).startsWith("Alice Walker|" + date + ", "));
        assertTrue(text(screen.findViewById(R.id.linear_missed_call)).endsWith("|" + ALICE + "|California"));
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // The two newest calls are the run of missed calls shown in the header and are left out;
        // the next three follow newest first.
        assertEquals("+12125550100," + ALICE + ",+919876543210", summary(list, R.id.txt_contact_information));

        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.imageCall).getParent();
        // The last child of the call button's parent opens the call log; its intent goes through
        // viaSplash before the target is checked.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        Intent callLog = viaSplash(shadowOf(screen).getNextStartedActivity());
        assertEquals(TrackerCallLogScreen.class.getName(), callLog.getComponent().getClassName());

        screen.findViewById(R.id.imageCall).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(ALICE, call.getData().getSchemeSpecificPart());
        // Starting the call also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noRunWhenTheNewestMissedCallIsAnotherNumbersAllCallsListedAndARowsPhotoDialsIt() {
        register("us");
        addCall("+12125550100", NOW - HOUR, MISSED_TYPE, null);
        addCall(ALICE, NOW - 2 * HOUR, MISSED_TYPE, null);
        addCall("-1", NOW - 3 * HOUR, MISSED_TYPE, null); // a hidden number

        MissedCallScreen screen = start(MissedCallScreen.class, new Intent().putExtra("number", ALICE));
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // The hidden "-1" entry still gets the US prefix and reads "+1-1".
        assertEquals("+12125550100," + ALICE + ",+1-1", summary(list, R.id.txt_contact_information));
        rows(list).get(1).findViewById(R.id.img_contact_image).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " " + ALICE, call.getAction() + " " + call.getData().getSchemeSpecificPart());
        assertTrue(screen.isFinishing());

        // A new screen is needed because the first one finished after dialing.
        screen = start(MissedCallScreen.class, new Intent().putExtra("number", ALICE));
        rows(screen.findViewById(R.id.recyclerview)).get(2).findViewById(R.id.img_contact_image).performClick();
        // Tapping the hidden number's photo starts nothing and leaves the screen open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
