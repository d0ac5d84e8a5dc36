/*
 * Tests the per-contact recordings screen. It lists only the recordings stored for the phoneNumber
 * extra and is titled with the name extra, or with the number when the name is missing. A tapped
 * recording plays in an inline player with a seek bar and elapsed and total times, and a row's
 * delete icon removes its file and record. Each test starts from a fresh database, stores records,
 * then opens the screen through open(), which keeps the controller so the activity can be
 * destroyed later.
 */
package com.dravilix.mobilenumbertrackermap;

import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.freshDb;
import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(TrackerTestRunner.class)
public class ContactRecordingListActivityTest {

    /**
     * Fixed epoch-millisecond base for stored call times. Later records add whole minutes, so
     * their newest-first order is known.
     */
    private static final long T = 1_700_000_000_000L;
    private ActivityController<ContactRecordingListActivity> controller;
    private ContactRecordingListActivity screen;
    private ListView list;

    /**
     * Builds the intent the screen reads, where name may be null. populateItems creates the row
     * views that getChildAt needs.
     */
    private void open(String number, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactRecordingListActivity.class)
                .putExtra("phoneNumber", number).putExtra("name", name);
        controller = Robolectric.buildActivity(ContactRecordingListActivity.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.listView1);
        shadowOf(list).populateItems();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the activity's decor view, where the title and the player's time texts live.
     */
    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void listsOnlyThatNumbersRecordingsAndPlaysOneInline() throws Exception {
        // Records every MediaPlayer the screen creates, in order, so each one can be checked for
        // release.
        List<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(mp));
        freshDb();
        CallRecord first = store("Ann", "2125550123", "INCOMING", T, 90_000);
        // Ann's second recording has no file behind it, and Bob's belongs to another number and
        // must not be listed.
        store("Ann", "2125550123", "OUTGOING", T + 60_000, -1);
        store("Bob", "3055550100", "INCOMING", T + 120_000, 5000);
        open("2125550123", "Ann");

        assertEquals("Recorded calls with Ann", text(R.id.txtContactName));
        assertEquals(2, list.getCount());
        // Row 1 is the older recording. Unlike the recorded-calls list, this screen puts the date
        // and the time in their own fields.
        assertEquals(first.getDateText(), text(list.getChildAt(1), R.id.text_date));
        assertEquals(first.getTimeText(), text(list.getChildAt(1), R.id.text_time));

        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearMediaPlayer).getVisibility());
        // The 90,000 ms length shows as 1:30.
        assertEquals("1:30", text(R.id.textViewEndTime));
        // After 4.5 s of playback the elapsed time shows whole seconds, so 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("0:04", text(R.id.textViewStartTime));
        // Paused, then played again: the paused player is released, and so is the new one on leaving.
        screen.findViewById(R.id.imageButton_play).performClick();
        shadowOf(list).performItemClick(1);
        // made.get(0) is the first player, and made.get(1) is the one this second tap created.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());

        // Row 0 has no file, so a toast shows and no player is made.
        shadowOf(list).performItemClick(0);
        assertEquals("Sorry, the file is not available on your SD card", ShadowToast.getTextOfLatestToast());
        // Destroying the screen must release the player it still holds.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(1)).getState());
    }

    @Test
    public void deleteIconRemovesThatRowsFileAndRow() throws Exception {
        VoiceRecordDatabase db = freshDb();
        CallRecord first = store("Ann", "2125550123", "INCOMING", T, 5000);
        CallRecord second = store("Ann", "2125550123", "INCOMING", T + 60_000, 5000);
        // With a null name, the title falls back to the number.
        open("2125550123", null);
        assertEquals("Recorded calls with 2125550123", text(R.id.txtContactName));

        // Deleting row 1 removes only the older file and leaves the other in place.
        list.getChildAt(1).findViewById(R.id.imageview_delete).performClick();
        assertFalse(new File(first.getFilePath()).exists());
        assertTrue(new File(second.getFilePath()).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(second.getFilePath(), db.getAllRecords().get(0).getFilePath());

        // Row views are rebuilt after the deletion, so child 0 is the remaining record.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.imageview_delete).performClick();
        assertTrue(db.getAllRecords().isEmpty());
        // Once the last record is gone the empty message shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_msg).getVisibility());
    }

    @Test
    public void inlineTimesAreFormattedAtTheMinuteAndHourEdges() throws Exception {
        freshDb();
        // 36,000,000 ms is exactly ten hours, so the total time gains an hour field: 10:00:00.
        store("Ann", "2125550123", "INCOMING", T, 36_000_000);
        open("2125550123", "Ann");
        shadowOf(list).performItemClick(0);
        assertEquals("10:00:00", text(R.id.textViewEndTime));
        SeekBar seek = screen.findViewById(R.id.seekBarAudio);
        // Reuses the full-screen player test's progress values and expected strings, so both
        // screens must format times the same way.
        for (int i = 0; i < RecordedCallsPlayScreenTest.AT.length; i++) {
            seek.setProgress(RecordedCallsPlayScreenTest.AT[i]);
            assertEquals(RecordedCallsPlayScreenTest.SHOWN[i], text(R.id.textViewStartTime));
        }
    }
}
