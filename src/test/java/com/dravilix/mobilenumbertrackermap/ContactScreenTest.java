/*
 * Drives the contact list screen under Robolectric, with contacts inserted through the content
 * resolver, and reads back what each RecyclerView row shows. The tests cover row order and the
 * per-row location lookup, a photo versus the default icon, clicks that start the detail and map
 * screens, a recycled row being bound again, the name filter typed into the search box, and an
 * empty contact list. setUp registers the providers before any activity is built, because the
 * screen queries them while it is created. rows() then idles the main looper so the asynchronous
 * lookups have finished before anything is asserted.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.mobilesearch.ContactScreen;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(TrackerTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ContactScreenTest {

    /**
     * Application context from DeviceStubs.register, used to read files and drawables.
     */
    private Context app;

    @Before
    public void setUp() {
        // SIM country "us" is why a bare ten-digit number gets a +1 prefix, e.g. "2126397000" is
        // expected as "+12126397000".
        app = DeviceStubs.register("us");
    }

    @Test
    public void listsContactsWithLocationsAndOpensDetailAndMap() throws Exception {
        addContacts();
        DeviceStubs.addContact("Kai Makoa", "8085550143"); // an area code the lookup database does not hold
        ContactScreen screen = Robolectric.buildActivity(ContactScreen.class).setup().get();
        RecyclerView list = rows(screen);
        // Names sort without regard to case ("R", "raj", "RAMESH"), and a blank placeholder row is
        // expected fifth; an unmatched number shows "Unknown" as its location, e.g. "8085550143"
        // becomes "+18085550143|Unknown".
        assertEquals(Arrays.asList("Alice Brown|+16502530000|Mountain View, California",
                "Bob Singh|+919820012345|Mumbai", "Carla Dias|+442079460000|London", "Kai Makoa|+18085550143|Unknown",
                "", "R|+12126397000|New York, New York", "raj Patel|+919876543210|Punjab",
                "RAMESH Kumar|+13053743000|Miami, Florida", "Sarah Lee|+14155544000|San Francisco, California"),
                texts(list, true));
        // Row 0 holds the contact inserted with a red PNG, so a red pixel shows the photo URI was
        // decoded rather than the default icon used.
        ImageView photo = list.getChildAt(0).findViewById(R.id.imageview_contact_image);
        assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5));
        ImageView plain = list.getChildAt(1).findViewById(R.id.imageview_contact_image);
        // Comparing constant states checks that the same drawable resource is shown, not the same
        // object.
        assertEquals(app.getDrawable(R.drawable.icons15_4).getConstantState(), plain.getDrawable().getConstantState());

        // The detail screen is built from the started intent alone, so its extras must carry name,
        // number and location.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(NumberDetailScreen.class.getName(), detail.getComponent().getClassName());
        NumberDetailScreen detailScreen = Robolectric.buildActivity(NumberDetailScreen.class, detail).setup().get();
        assertEquals("Alice Brown", text(detailScreen.findViewById(R.id.textContactName)));
        assertEquals("+16502530000", text(detailScreen.findViewById(R.id.textContactNumber)));
        assertEquals("Mountain View, California", text(detailScreen.findViewById(R.id.textContactLocation)));
        list.getChildAt(3).performClick(); // its own number, and no place rather than another row's
        detail = shadowOf(screen).getNextStartedActivity();
        // A missing location travels as no extra at all, so getStringExtra gives null, which
        // concatenation prints as "null" rather than "Unknown".
        assertEquals("+18085550143 null", detail.getStringExtra("phoneNumber") + " " + detail.getStringExtra("contactLocation"));

        list.getChildAt(0).findViewById(R.id.imageView_map_view).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        FullScreenMapActivity mapScreen = Robolectric.buildActivity(FullScreenMapActivity.class, map).setup().get();
        // Idling lets the map callback run and place its pin before the map view is read.
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = mapScreen.findViewById(R.id.map_view);
        // The map view's first child is expected to read the pin title, then latitude and
        // longitude separated by ", ".
        assertEquals("Mountain View, California 37.3861, -122.0839", text(mapView.getChildAt(0)));
    }

    @Test
    @Config(qualifiers = "w400dp-h320dp")
    public void aRowViewBoundAgainShowsOnlyItsOwnContact() {
        addContacts();
        RecyclerView list = rows(Robolectric.buildActivity(ContactScreen.class).setup().get());
        int last = list.getAdapter().getItemCount() - 1; // below the screen, so not looked up yet
        RecyclerView.ViewHolder row = CallLogTestViews.rebound(list, 0, last);
        // Bound to the last position, the row shows that contact's name with an empty number field
        // and "Loading..." for the location, because its lookup has not run yet.
        assertEquals("Sarah Lee||Loading...", texts(row.itemView));
        list.getAdapter().bindViewHolder(row, 0); // back before Sarah Lee's lookup returns
        CallLogTestViews.idle();
        // After the pending lookups finish, the row still shows the contact it was bound to last;
        // a late result for the earlier binding must not land on it.
        assertEquals("Alice Brown|+16502530000|Mountain View, California", texts(row.itemView));
    }

    @Test
    public void filterKeepsNamesStartingWithTheTextInAnyCaseAndNeverThePlaceholder() {
        addContacts();
        ContactScreen screen = Robolectric.buildActivity(ContactScreen.class).setup().get();
        rows(screen);
        EditText search = screen.findViewById(R.id.edittext);
        search.setText("RA"); // case; "R" is shorter than the text, "Sarah" has it inside
        // The filter is a case-insensitive prefix match on the display name: "RA" keeps "raj
        // Patel" and "RAMESH Kumar", while "R" is too short and "Sarah" has the letters only
        // inside.
        assertEquals(Arrays.asList("raj Patel", "RAMESH Kumar"), texts(rows(screen), false));
        search.setText("r"); // a name as long as the text is kept
        assertEquals(Arrays.asList("R", "raj Patel", "RAMESH Kumar"), texts(rows(screen), false));
        // Text longer than every name leaves no rows, even when a name is a prefix of it.
        search.setText("Sarah Lee and more");
        assertEquals(0, rows(screen).getChildCount());
        search.setText(""); // all contacts back; the nameless placeholder is no name match
        assertEquals(Arrays.asList("Alice Brown", "Bob Singh", "Carla Dias", "R", "raj Patel",
                "RAMESH Kumar", "Sarah Lee"), texts(rows(screen), false));
    }

    @Test
    public void noContactsLeavesTheScreenEmpty() {
        ContactScreen screen = Robolectric.buildActivity(ContactScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.listview_contact);
        // With no contacts the adapter is never set, and the screen stays open rather than
        // finishing.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
        assertFalse(screen.isFinishing());
    }

    /**
     * Seven contacts inserted out of display order, so the expected lists test sorting; one number
     * lacks a country prefix.
     */
    private void addContacts() {
        addRedPhotoContact(app, "Alice Brown", "+16502530000");
        DeviceStubs.addContact("Sarah Lee", "+14155544000");
        DeviceStubs.addContact("RAMESH Kumar", "+13053743000");
        DeviceStubs.addContact("raj Patel", "+919876543210");
        DeviceStubs.addContact("R", "2126397000");
        DeviceStubs.addContact("Carla Dias", "+442079460000");
        DeviceStubs.addContact("Bob Singh", "+919820012345");
    }

    /** A contact whose photo is a plain red image. */
    public static void addRedPhotoContact(Context app, String name, String number) {
        // A fixed file name in the app's files dir, so each call overwrites the same PNG.
        File file = new File(app.getFilesDir(), "alice.png");
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The whole 48x48 bitmap is red, so any sampled pixel inside it is red.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // An I/O failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        v.put(PhoneLookup.NUMBER, number);
        // The photo is referenced as a file: URI to that PNG.
        v.put(Contacts.PHOTO_URI, Uri.fromFile(file).toString());
        app.getContentResolver().insert(Contacts.CONTENT_URI, v);
    }

    /** Lets the lookups finish and the list lay out its rows. */
    private static RecyclerView rows(ContactScreen screen) {
        // Idles three times, since finishing one batch of queued work can post more that a single
        // idle would leave behind.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.listview_contact);
    }

    /** Each row as "name|number|location", or just the name; "" for the placeholder (all hidden). */
    private static List<String> texts(RecyclerView list, boolean full) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.textview_contact_name);
            // A hidden name marks the placeholder row, whose image must also be hidden.
            if (name.getVisibility() != View.VISIBLE) {
                assertTrue(row.findViewById(R.id.imageview_contact_image).getVisibility() != View.VISIBLE);
                out.add("");
            } else {
                out.add(full ? texts(row) : name.getText().toString());
            }
        }
        return out;
    }

    private static String texts(View row) {
        // Fields are joined with "|", so an empty number gives "||", as in "Sarah
        // Lee||Loading...".
        return text(row.findViewById(R.id.textview_contact_name)) + "|" + text(row.findViewById(R.id.textview_contact_number))
                + "|" + text(row.findViewById(R.id.textview_contact_location));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
