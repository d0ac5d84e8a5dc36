/*
 * Drives the recorded-calls screen over a fresh voice-record database filled with store(), and
 * checks the list rows, the detail dialog a tapped row opens, playback and deletion. Each test
 * resets the database and then opens the screen so its adapter reads what is stored. open() and
 * tap() idle the main looper so that background lookups, such as location text, finish before the
 * assertions.
 */
package com.dravilix.mobilenumbertrackermap;

import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.freshDb;
import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(TrackerTestRunner.class)
public class CallRecordedListScreenTest {

    /**
     * Fixed epoch-millisecond base for stored call times. Later records add whole minutes to it,
     * so their newest-first order is known.
     */
    private static final long T = 1_700_000_000_000L;
    private CallRecordedListScreen screen;
    private ListView list;

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Rebuilds the activity on every call, so reopening after store() shows the new rows.
     * populateItems makes the ListView create the child views that getChildAt reads.
     */
    private void open() {
        screen = Robolectric.buildActivity(CallRecordedListScreen.class).setup().get();
        list = screen.findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and returns the detail dialog's view once its lookup has finished. */
    private View tap(int position) {
        // Repopulating first keeps positions in step with the adapter's current data, for example
        // after a deletion.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Visibility of the message shown when there are no recordings.
     */
    private int msgVisibility() {
        return screen.findViewById(R.id.textView_msg).getVisibility();
    }

    @Test
    public void listsEachRecordingNewestFirstOrTheEmptyMessage() throws Exception {
        freshDb();
        open();
        // With no records the list is empty and the message is visible.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, msgVisibility());

        CallRecord ann = store("Ann", "2125550123", "INCOMING", T, 5000);
        // This record has a null name and a later time, so it must sort first and show Unknown.
        store(null, "+919810012345", "MISSED", T + 60_000, 5000);
        open();
        assertEquals(View.GONE, msgVisibility());
        assertEquals(2, list.getCount());
        // Index 0 is the newer recording (T plus 60 s), so newest-first ordering puts the nameless
        // call above Ann's.
        View unknown = list.getChildAt(0), row = list.getChildAt(1);
        assertEquals("Unknown", text(unknown, R.id.user_name));
        assertEquals("+919810012345", text(unknown, R.id.user_phone));
        // The location comes from the number alone. The +91 98100 number gives Delhi, and Ann's
        // 212 number gives city and state below.
        assertEquals("Delhi", text(unknown, R.id.text_location));
        assertEquals(R.drawable.ic_call_missed, shadowOf(((ImageView) unknown.findViewById(R.id.imageView_call_type))
                .getDrawable()).getCreatedFromResId());
        assertEquals("Ann", text(row, R.id.user_name));
        assertEquals(ann.getDateText(), text(row, R.id.text_time)); // the list puts the date text in the time field
        assertEquals(ann.getTimeText(), text(row, R.id.text_date));
        assertEquals("New York, New York", text(row, R.id.text_location));
    }

    @Test
    public void dialogShowsDetailsAndLocationAndPlaysOnlyAFileThatIsPresent() throws Exception {
        freshDb();
        CallRecord ann = store("Ann", "2125550123", "OUTGOING", T, 5000);
        // Stored with -1 as its length. The play tap on this row later expects the not-present
        // toast, so no file stands behind it.
        store("Gone", "2125550123", "INCOMING", T + 60_000, -1);
        open();

        // Position 1 is Ann's older recording. Here the dialog shows only the city, whereas the
        // list row shows city and state.
        View d = tap(1);
        assertEquals("Ann", text(d, R.id.user_name));
        assertEquals("2125550123", text(d, R.id.user_phone));
        assertEquals(ann.getDateText(), text(d, R.id.text_date));
        assertEquals(ann.getTimeText(), text(d, R.id.text_time));
        assertEquals("New York", text(d, R.id.text_location));
        // Play starts RecordedCallsPlayScreen with the whole CallRecord in the serializable "path"
        // extra, then dismisses the dialog.
        d.findViewById(R.id.imageview_play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordedCallsPlayScreen.class.getName(), play.getComponent().getClassName());
        assertEquals(ann.getFilePath(), ((CallRecord) play.getSerializableExtra("path")).getFilePath());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Position 0 is the record with no file: no screen starts, and a toast appears instead.
        tap(0).findViewById(R.id.imageview_play).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Sorry, the file is not present", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesFileAndRowUntilTheEmptyMessageShows() throws Exception {
        VoiceRecordDatabase db = freshDb();
        CallRecord ann = store("Ann", "2125550123", "INCOMING", T, 5000);
        store("Bob", "3055550100", "INCOMING", T + 60_000, 5000);
        open();

        // Deleting Ann's row removes her file, her database record and her adapter item. One row
        // remains, so the empty message stays hidden.
        tap(1).findViewById(R.id.imageview_delete).performClick();
        assertFalse(new File(ann.getFilePath()).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, db.getAllRecords().size());
        assertEquals("Bob", db.getAllRecords().get(0).getName());
        assertEquals(View.GONE, msgVisibility());

        // Deleting the last row empties both the list and the database, and the empty message
        // comes back.
        tap(0).findViewById(R.id.imageview_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getAllRecords().isEmpty());
        assertEquals(View.VISIBLE, msgVisibility());
    }
}
