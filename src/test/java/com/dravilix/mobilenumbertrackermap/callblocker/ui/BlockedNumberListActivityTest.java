/*
 * Walks the blocked-number list through showing, selecting, calling, deleting and going back.
 * Three entries are stored first and shown in this order: contact id 1 named Alice, a plain number
 * and a Starts With filter. A long press starts selection and swaps the add button for delete,
 * call and message, and further taps add rows to the selection. Back first clears the selection,
 * and only a second back finishes the screen. The tail checks that emptying the adapter with a
 * null cursor reports the removed row.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dravilix.mobilenumbertrackermap.DeviceStubs;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerTestRunner;
import com.dravilix.mobilenumbertrackermap.adapter.CursorRecyclerViewAdapter;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class BlockedNumberListActivityTest {

    @Test
    public void listSelectDeleteCallAndBack() {
        Context app = DeviceStubs.register("us");
        DeviceStubs.addContact("Alice", "6502530000");
        CallLogDatabase db = new CallLogDatabase(app);
        // The first argument of insertContact is the contact id and the last is the rule; id 1
        // matches the device contact Alice added above.
        db.insertContact("1", "Alice", "", "", "", "0", null);
        db.insertContact("", "+15551234567", "", "", "", "0", null);
        db.insertContact("", "555", "", "", "", "0", "Starts With");

        BlockedNumberListActivity list = Robolectric.buildActivity(BlockedNumberListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview_blocked_call_log_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice|+15551234567|555", texts(rows));
        View add = list.findViewById(R.id.imageview_add_block_contacts);
        View delete = list.findViewById(R.id.imageview_delete_blocked_contact);
        View call = list.findViewById(R.id.imageview_call_blocked_contact);
        View message = list.findViewById(R.id.imageview_message_blocked_contact);

        tap(rows, 0, true);
        assertTrue(delete.isShown() && call.isShown() && message.isShown() && !add.isShown());
        call.performClick();
        Intent dial = shadowOf(list).getNextStartedActivity();
        // For the contact with id 1, calling dials the device contact's number, not the stored
        // name.
        assertEquals(Intent.ACTION_CALL + " tel:6502530000", dial.getAction() + " " + dial.getDataString());

        // A plain tap while selecting adds the filter row; with a filter selected, call and
        // message hide and only delete is left.
        tap(rows, 2, false);
        assertTrue(delete.isShown() && !call.isShown() && !message.isShown());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+15551234567", texts(rows));
        // Deleting removed both Alice and the filter, left one stored row and ended selection.
        assertTrue(add.isShown() && !delete.isShown() && db.getContacts().getCount() == 1);

        tap(rows, 0, true);
        list.onBackPressed();
        assertTrue(add.isShown() && !delete.isShown() && !list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());

        // Emptied with no cursor, the list is told that the row it showed is gone.
        int[] removed = {0};
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] += count;
            }
        });
        ((CursorRecyclerViewAdapter<?>) rows.getAdapter()).swapCursor(null);
        // The one remaining row is reported as removed.
        assertEquals(1, removed[0]);
    }

    /** A tap or long press on a row, then the layout pass the screen gets before the next touch. */
    private static void tap(RecyclerView rows, int row, boolean longPress) {
        if (longPress) {
            rows.getChildAt(row).performLongClick();
        } else {
            rows.getChildAt(row).performClick();
        }
        // Idling lets the views the tap shows or hides settle before the next visibility check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(RecyclerView rows) {
        return AddBlockContactActivityTest.texts(rows, R.id.textview_contact_name);
    }
}
