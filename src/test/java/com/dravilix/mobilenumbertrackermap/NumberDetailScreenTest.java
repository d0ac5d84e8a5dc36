/*
 * Builds the number-detail screen from extras for number, name and location, and checks what it
 * shows and what each button starts. Passed values are shown as given. When name and location are
 * null, the screen looks them up from the contacts and from the number itself. A number stored
 * beforehand in CallLogDatabase makes Block open the block list rather than the confirmation
 * screen. Buttons are found by their visible text, and the photo is polled because it loads off
 * the main thread.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockConfirmationActivity;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import devicestub.DeviceProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class NumberDetailScreenTest {

    /**
     * The extra keys must match what the screen reads; null values are passed as present but null.
     */
    private static NumberDetailScreen open(String number, String name, String location) {
        Intent i = new Intent().putExtra("phoneNumber", number)
                .putExtra("textviewContactName", name).putExtra("contactLocation", location);
        return Robolectric.buildActivity(NumberDetailScreen.class, i).setup().get();
    }

    /**
     * Clicks the first view whose text matches the label and returns what it started; it fails if
     * nothing matches or the view took no click.
     */
    private static Intent click(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
        return shadowOf(a).getNextStartedActivity();
    }

    public static int pixel(ImageView v) {
        // Samples pixel (10,10); the drawable must be a BitmapDrawable or the cast throws.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(10, 10);
    }

    /** Whether the view shows the red photo within the given time; the image loader has its own threads. */
    public static boolean turnsRed(ImageView v, int millis) throws InterruptedException {
        // Polls every 25 ms, idling the main looper so posted results apply, until the pixel is
        // red or millis is used up; for example, 500 gives at most 20 polls.
        for (int waited = 0; waited < millis && pixel(v) != Color.RED; waited += 25) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check decides the result, so a photo that turns red during the last sleep
        // still counts.
        return pixel(v) == Color.RED;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPassedContactWithPhotoAndItsButtonsOpenTheirScreens() throws Exception {
        Context app = DeviceStubs.register("us");
        // Fills the providers from the sample file, which supplies the contact's photo.
        DeviceProvider.loadSample(app, "stubs/sample-device-data.txt");
        NumberDetailScreen s = open("6502530000", "Alice Walker", "California");
        assertEquals("Alice Walker", text(s, R.id.textContactName));
        assertEquals("6502530000", text(s, R.id.textContactNumber));
        assertEquals("California", text(s, R.id.textContactLocation));
        ImageView photo = s.findViewById(R.id.imgViewCaller);
        // At most 200 polls of 25 ms, about five seconds.
        for (int i = 0; i < 200 && pixel(photo) != 0xff3f7fbf; i++) { // the loader's own threads
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0xff3f7fbf, pixel(photo)); // Alice's photo colour in the sample data
        Intent block = click(s, "Block");
        assertEquals(BlockConfirmationActivity.class.getName(), block.getComponent().getClassName());
        assertEquals("6502530000", block.getStringExtra("phoneNumber"));
        assertEquals("Alice Walker", block.getStringExtra("name"));
        assertEquals("California", block.getStringExtra("location"));
        Intent log = click(s, "Call log");
        assertEquals(ContactCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("6502530000", log.getStringExtra("phoneNumber"));
        Intent rec = click(s, "Recordings");
        assertEquals(ContactRecordingListActivity.class.getName(), rec.getComponent().getClassName());
        assertEquals("Alice Walker", rec.getStringExtra("name"));
        assertEquals("6502530000", rec.getStringExtra("phoneNumber"));
        Intent map = click(s, "Map");
        assertEquals(FullScreenMapActivity.class.getName(), map.getComponent().getClassName());
        // The map extras carry coordinates, compared within 1e-6.
        assertEquals(37.3861, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(-122.0839, map.getDoubleExtra("longitude", 0), 1e-6);
        // The city extra holds only "Mountain View", not the passed location "California".
        assertEquals("Mountain View", map.getStringExtra("city"));
    }

    @Test
    public void looksUpLocationAndNameWhenNotPassedAndBlockedNumberOpensBlockList() {
        Context app = DeviceStubs.register("us");
        DeviceStubs.addContact("Priya Sharma", "+919876543210");
        CallLogDatabase db = new CallLogDatabase(app);
        // Stores the number in the app's own database with the other fields empty; this is what
        // turns Block into the block list.
        db.insertContact("", "+919876543210", "", "", "", "0", null);
        db.close();
        // The number is passed with a space and a +91 prefix, yet it must still match the contact
        // stored as "+919876543210" and resolve to "Punjab".
        NumberDetailScreen s = open("+91 9876543210", null, null);
        assertEquals("Priya Sharma", text(s, R.id.textContactName));
        assertEquals("Punjab", text(s, R.id.textContactLocation));
        assertEquals(BlockedNumberListActivity.class.getName(), click(s, "Block").getComponent().getClassName());
        // The looked-up location is also what the Recordings button passes on.
        assertEquals("Punjab", click(s, "Recordings").getStringExtra("location"));
    }
}
