/*
 * Tests the recording player screen. open stores one voice record through
 * VoiceRecordDatabaseTest's helpers, puts it in the start intent's "path" extra and sets up the
 * activity. Tests then click the play button, advance the main looper's clock with pass, and read
 * the start and end time labels and the seek bar. userSeek moves the bar through ProgressBar's
 * internal setter with the from-user flag set, so the screen's listener handles it as a drag by
 * the user and not as a progress update from code.
 */
package com.dravilix.mobilenumbertrackermap;

import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.freshDb;
import static com.dravilix.mobilenumbertrackermap.VoiceRecordDatabaseTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

@RunWith(TrackerTestRunner.class)
public class RecordedCallsPlayScreenTest {

    /**
     * AT and SHOWN are parallel arrays: a progress in milliseconds and the label expected for it.
     * Seconds are truncated, so 59_999 ms is 59 s and shows "0:59". An hour adds a leading field,
     * so 3_605_000 ms is 1 h 0 min 5 s and shows "1:00:05".
     */
    static final int[] AT = {999, 9_000, 59_999, 60_000, 605_000, 3_599_999, 3_600_000, 3_605_000, 3_660_000};
    static final String[] SHOWN = {"0:00", "0:09", "0:59", "1:00", "10:05", "59:59", "1:00:00", "1:00:05", "1:01:00"};
    private ActivityController<RecordedCallsPlayScreen> controller;
    private RecordedCallsPlayScreen player;

    private void open(String name, int durationMs) throws Exception {
        VoiceRecordDatabase db = freshDb();
        // The duration is registered with the shadow media player for the file, so the end label
        // and the seek bar's max follow it. A null name checks the "Unknown" fallback.
        store(name, "2125550123", "INCOMING", 1_700_000_000_000L, durationMs);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordedCallsPlayScreen.class)
                .putExtra("path", db.getAllRecords().get(0));
        controller = Robolectric.buildActivity(RecordedCallsPlayScreen.class, intent).setup();
        player = controller.get();
    }

    /** Moves the seek bar as a drag by the user does. */
    static void userSeek(SeekBar seek, int millis) {
        // The arguments are the progress, fromUser = true and no animation; a plain setProgress
        // call would report fromUser as false.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seek, "setProgressInternal",
                ClassParameter.from(int.class, millis), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void pass(int millis) {
        // Advances the paused main looper by the given time and runs every task due in that span,
        // so the screen's timed progress updates fire as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesAndResumesWithTheElapsedTimeFollowingTheSeekBar() throws Exception {
        MediaPlayer[] made = new MediaPlayer[1];
        // Captures the MediaPlayer the screen creates, so the test can count its seek completions
        // and read its final state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> made[0] = mp);
        open(null, 125_000);
        assertEquals("Unknown", text(R.id.txtName));
        assertEquals("2125550123", text(R.id.txtNumber));
        assertEquals("2:05", text(R.id.textViewEndTime));
        SeekBar seek = player.findViewById(R.id.seekBarAudio);
        assertEquals(125_000, seek.getMax());
        int[] seeks = {0};
        made[0].setOnSeekCompleteListener(mp -> seeks[0]++);

        player.findViewById(R.id.imageButton_play).performClick();
        pass(5500);
        assertEquals("0:05", text(R.id.textViewStartTime));
        player.findViewById(R.id.imageButton_play).performClick();
        pass(3000);
        // The label stays at "0:05" through the 3 s pause, so elapsed time only counts while
        // playing.
        assertEquals("0:05", text(R.id.textViewStartTime));
        player.findViewById(R.id.imageButton_play).performClick();
        pass(2500);
        assertEquals("0:07", text(R.id.textViewStartTime));
        // The progress updates move the seek bar, never the player.
        assertEquals(0, seeks[0]);

        userSeek(seek, 60_000);
        // The label changes at once on a drag, with no looper time passed; the 1.5 s that follows
        // shows playback continuing from the new position.
        assertEquals("1:00", text(R.id.textViewStartTime));
        pass(1500);
        assertEquals("1:01", text(R.id.textViewStartTime));

        // Leaving while paused releases the player.
        player.findViewById(R.id.imageButton_play).performClick();
        controller.destroy();
        // END in the shadow's state means the player was released when the paused screen was
        // destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
    }

    @Test
    public void timesAreFormattedAtTheMinuteAndHourEdges() throws Exception {
        // 36_000_000 ms is 10 h, so the end label reads "10:00:00" and the seek bar's max is above
        // every value in AT.
        open("Ann", 36_000_000);
        assertEquals("Ann", text(R.id.txtName));
        assertEquals("10:00:00", text(R.id.textViewEndTime));
        SeekBar seek = player.findViewById(R.id.seekBarAudio);
        for (int i = 0; i < AT.length; i++) {
            // This setProgress comes from code (fromUser false), yet the start label still follows
            // it.
            seek.setProgress(AT[i]);
            assertEquals(SHOWN[i], text(R.id.textViewStartTime));
        }
    }
}
