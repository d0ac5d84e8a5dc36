/*
 * Drives the add-blocked-entry screen through its contact, call-log and filter pickers and checks
 * the rows written to CallLogDatabase. Each path builds the add screen into the field add.
 * openPicker presses a button and builds the picker from the intent the screen started for a
 * result. The test then works the picker's rows, and returnResult hands the picker's result code
 * and data back to the add screen. stored() reads the stored rows as one string, and the static
 * texts and click are shared with the other blocker screen tests.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.CallLogToBlockActivity;
import com.dravilix.mobilenumbertrackermap.ContactScreenTest;
import com.dravilix.mobilenumbertrackermap.CreateBlockFilterActivity;
import com.dravilix.mobilenumbertrackermap.DeviceStubs;
import com.dravilix.mobilenumbertrackermap.NumberDetailScreenTest;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerTestRunner;
import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class AddBlockContactActivityTest {

    private final Context app = DeviceStubs.register("us");
    /**
     * Must be built before openPicker or returnResult is called; pickCall and each filter pass
     * replace it with a fresh screen.
     */
    private AddBlockContactActivity add;

    /** Presses a button of the add screen and starts the picker it asks for, as the system would. */
    private <T extends Activity> T openPicker(int button, Class<T> picker) {
        add.findViewById(button).performClick();
        Intent started = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        // Built from the intent the add screen sent, so its extras reach the picker; idling then
        // runs the work the picker posted while loading, before its rows are read.
        T activity = Robolectric.buildActivity(picker, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the picker's own result back to the add screen. */
    private void returnResult(Activity picker) {
        assertTrue(picker.isFinishing());
        // The add screen's recorded start is passed so that receiveResult can match the result to
        // the request it made.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private String stored() {
        StringBuilder s = new StringBuilder();
        // Reads the current row without moving first, so getContacts must return a cursor already
        // on its first row; an empty table counts as after-last and gives an empty string. Columns
        // 1, 2 and 7 come out as in "2,Bob Jones,null" for a contact and "555,555,Ends With" for a
        // filter.
        for (Cursor c = new CallLogDatabase(app).getContacts(); !c.isAfterLast(); c.moveToNext()) {
            s.append(s.length() == 0 ? "" : "|").append(c.getString(1) + "," + c.getString(2) + "," + c.getString(7));
        }
        return s.toString();
    }

    /** Each row's text under the first of the ids it has. */
    static String texts(ViewGroup rows, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first listed id that a row has gives its text, so header and number ids together
            // read a grouped list in order; only rows laid out on screen are children.
            for (int id : ids) {
                TextView text = rows.getChildAt(i).findViewById(id);
                if (text != null) {
                    s.append(i == 0 ? "" : "|").append(text.getText());
                    break;
                }
            }
        }
        return s.toString();
    }

    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches any view whose text contains the label, ignoring case, and clicks the first one
        // in the view tree; if nothing matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void pickCall(String number) {
        add = Robolectric.buildActivity(AddBlockContactActivity.class).setup().get();
        CallLogToBlockActivity picker = openPicker(R.id.button_add_block_call_log, CallLogToBlockActivity.class);
        ViewGroup rows = picker.findViewById(R.id.recyclerview_call_log_to_block);
        // Each text's index equals its row's child index: "+112345", third in
        // "Today|+16502530000|+112345|...", picks child 2.
        String[] shown = texts(rows, R.id.textview_phone_number, R.id.header_title).split("\\|");
        rows.getChildAt(Arrays.asList(shown).indexOf(number)).performClick();
        returnResult(picker);
    }

    @Test
    public void pickFromContactsWithSearchStoresItAndShowsItInTheList() throws Exception {
        ContactScreenTest.addRedPhotoContact(app, "Alice Smith", "6502530000");
        DeviceStubs.addContact("Bob Jones", "2125550100");
        DeviceStubs.addContact("Carol Brown", ""); // no number: not offered
        BlockedNumberListActivity list = Robolectric.buildActivity(BlockedNumberListActivity.class).setup().get();
        list.findViewById(R.id.imageview_add_block_contacts).performClick();
        add = Robolectric.buildActivity(AddBlockContactActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        ContactListToBlockActivity picker = openPicker(R.id.button_add_block_contact, ContactListToBlockActivity.class);
        ViewGroup rows = picker.findViewById(R.id.fragment_contact_list); // the fragment's ListView
        assertEquals("Alice Smith|Bob Jones", texts(rows, R.id.textview_contact_name));
        assertEquals("+16502530000|+12125550100", texts(rows, R.id.textview_contact_number));
        // A row view bound to Alice and at once to Bob, who has no photo, keeps Bob's placeholder
        // when Alice's photo arrives.
        assertTrue(NumberDetailScreenTest.turnsRed(rows.getChildAt(0).findViewById(R.id.imageview_contact_image), 5000));
        ListAdapter contacts = ((ListView) rows).getAdapter();
        // Calling getView(0) with no view to reuse, then getView(1) with that same view, rebinds
        // one row view the way a list recycles it.
        View recycled = contacts.getView(1, contacts.getView(0, null, rows), rows);
        assertFalse(NumberDetailScreenTest.turnsRed(recycled.findViewById(R.id.imageview_contact_image), 1000));
        ((EditText) picker.findViewById(R.id.edittext)).setText("jo");
        // Idling lets the search run; "jo" starts the word Jones, so only Bob is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Jones", texts(rows, R.id.textview_contact_name));
        rows.getChildAt(0).performClick();
        returnResult(picker);

        assertTrue(add.isFinishing()); // back on the list, which reads the entries again on resume
        assertEquals("2,Bob Jones,null", stored());
    }

    @Test
    public void pickFromCallLogStoresNameOrNumberAndIgnoresShortNumbers() {
        DeviceStubs.addContact("Alice", "6502530000");
        long today = CallGrouping.getDayStartMillis(0), now = System.currentTimeMillis();
        // Halfway and a quarter of the way from midnight to now both fall in Today, with Alice's
        // later call listed first; the midpoint of yesterday falls under Yesterday.
        DeviceStubs.addCall("6502530000", today + (now - today) / 2, Calls.INCOMING_TYPE, "Alice");
        DeviceStubs.addCall("12345", today + (now - today) / 4, Calls.MISSED_TYPE, null);
        DeviceStubs.addCall("2125550100", (CallGrouping.getDayStartMillis(1) + today) / 2, Calls.OUTGOING_TYPE, null);

        add = Robolectric.buildActivity(AddBlockContactActivity.class).setup().get();
        ViewGroup rows = openPicker(R.id.button_add_block_call_log, CallLogToBlockActivity.class)
                .findViewById(R.id.recyclerview_call_log_to_block);
        assertTrue(texts(rows, R.id.header_title, R.id.textview_phone_number).startsWith(
                "Today|+16502530000|+112345|Yesterday|+12125550100|Last 7 days|+16502530000|"));
        assertTrue(texts(rows, R.id.header_title, R.id.textview_contact_name).startsWith("Today|Alice|Unknown|"));

        pickCall("+112345");
        // The five-digit number is refused: the add screen stays open and nothing is stored, while
        // picking Alice closes the screen.
        assertFalse(add.isFinishing());
        assertEquals("", stored());
        pickCall("+16502530000");
        assertTrue(add.isFinishing());
        pickCall("+12125550100");
        // Alice is stored under her contact id with her name; the number with no contact serves as
        // its own key and name.
        assertEquals("1,Alice,null|+12125550100,+12125550100,null", stored());
    }

    @Test
    public void filterIsStoredWithItsRuleAndBlankStoresNothing() {
        String[] expected = {"", "+1555,+1555,Exactly Same", "+1555,+1555,Starts With", "555,555,Ends With", "555,555,Includes"};
        // Each pass saves one filter, checks that it is the only row and deletes it by its key, so
        // the next pass starts empty. With position 0 and a blank input nothing is saved. Exactly
        // Same and Starts With store "555" as "+1555".
        for (int rule = 4; rule >= 0; rule--) { // spinner position 0 is the title
            add = Robolectric.buildActivity(AddBlockContactActivity.class).setup().get();
            CreateBlockFilterActivity picker = openPicker(R.id.button_add_block_filter, CreateBlockFilterActivity.class);
            ((Spinner) picker.findViewById(R.id.spinner_block_filter)).setSelection(rule);
            ((EditText) picker.findViewById(R.id.editText_input_number)).setText(rule > 0 ? "555" : "  ");
            click(picker, "Save");
            returnResult(picker);
            assertTrue(add.isFinishing());
            assertEquals(expected[rule], stored());
            new CallLogDatabase(app).deleteContact(expected[rule].split(",")[0]);
        }
    }
}
