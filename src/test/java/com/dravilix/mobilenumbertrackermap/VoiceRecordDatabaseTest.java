/*
 * Holds shared helpers for the voice record table and tests its lookup by number. freshDb
 * registers the US device and empties the table of the VoiceRecordDatabase singleton; store builds
 * a CallRecord the way the service saves one and, when durationMs is not negative, writes a file
 * and registers its length with the shadow media player. The test checks that lookup by number
 * matches the whole value as text.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(TrackerTestRunner.class)
public class VoiceRecordDatabaseTest {

    /** Empties the table and registers the device stand-ins. */
    static VoiceRecordDatabase freshDb() {
        Context app = DeviceStubs.register("us");
        VoiceRecordDatabase db = VoiceRecordDatabase.getInstance(app);
        // A null where clause removes every row. This matters because getInstance returns the same
        // database across tests.
        db.deleteRecords("voiceRecordTable", null, null);
        return db;
    }

    /** Stores a row as CallTrackerService.saveVoiceRecord builds it; durationMs < 0: the file is gone. */
    static CallRecord store(String name, String number, String type, long startMs, int durationMs) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        dir.mkdirs();
        // The file is named by the start time, so records need distinct start times; the delete
        // removes a file left by an earlier run.
        File file = new File(dir, startMs + ".mp3");
        file.delete();
        if (durationMs >= 0) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The bytes only make the file exist; the length the player reports comes from the
                // media info registered for this path.
                out.write(new byte[64]);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        CallRecord r = new CallRecord();
        r.setNumber(number);
        r.setDateText(new SimpleDateFormat("dd-MMM-yyy").format(new java.sql.Date(startMs)));
        r.setName(name);
        r.setTimeText(new Time(startMs).toString());
        r.setFilePath(file.getAbsolutePath());
        r.setStartMillis(String.valueOf(startMs));
        r.setCallType(type);
        VoiceRecordDatabase.getInstance(app).insertRecord("voiceRecordTable", r, null);
        return r;
    }

    @Test
    public void recordsByNumberMatchTheWholeNumberLiterallyQuotesIncluded() throws Exception {
        VoiceRecordDatabase db = freshDb();
        store("A", "2125550123", "INCOMING", 1_700_000_000_000L, -1);
        store("B", "+12125550123", "INCOMING", 1_700_000_001_000L, -1);
        store("C", "21'25", "OUTGOING", 1_700_000_002_000L, -1);

        List<CallRecord> a = db.getRecordsByNumber("2125550123");
        // Only the exact string matches, so "+12125550123" is not returned for "2125550123".
        assertEquals(1, a.size());
        assertEquals("A", a.get(0).getName());
        // A quote inside the number is matched as a plain character.
        assertEquals("C", db.getRecordsByNumber("21'25").get(0).getName());
        // A value built from quotes and "or" returns no rows, so the argument is compared as text,
        // not read as SQL.
        assertEquals(0, db.getRecordsByNumber("x' or '1'='1").size());
        // A null number gives an empty list rather than an exception.
        assertEquals(0, db.getRecordsByNumber(null).size());
    }
}
