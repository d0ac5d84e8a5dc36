/*
 * Tests number lookup on the search screen. search registers a device for a SIM country, types a
 * number and clicks search; openMap clicks the map icon and returns the started
 * FullScreenMapActivity intent. Assertions cover the normalised number, the main place, the nearby
 * list and the coordinates passed to the map, for several SIM countries and input forms.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class TrackerSearchScreenTest {

    private static TrackerSearchScreen search(String sim, String number) {
        // The SIM country chosen here decides which dial code is put before short numbers.
        DeviceStubs.register(sim);
        TrackerSearchScreen s = Robolectric.buildActivity(TrackerSearchScreen.class).setup().get();
        ((EditText) s.findViewById(R.id.edittext)).setText(number);
        s.findViewById(R.id.btn_search).performClick();
        return s;
    }

    private static String text(TrackerSearchScreen s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static Intent openMap(TrackerSearchScreen s) {
        s.findViewById(R.id.imageView_map_view).performClick();
        Intent map = shadowOf(s).getNextStartedActivity();
        assertEquals(FullScreenMapActivity.class.getName(), map.getComponent().getClassName());
        return map;
    }

    @Test
    public void searchShowsCityStateNearbyCitiesAndMapOpensTheCityPin() {
        TrackerSearchScreen s = search("us", "6502530000");
        assertEquals(View.VISIBLE, s.findViewById(R.id.linearlayout_search_result).getVisibility());
        assertEquals("+16502530000", text(s, R.id.textView_number));
        assertEquals("Mountain View,California", text(s, R.id.textview_main_city));
        // Nearby cities are shown one per line, and their label is visible only when the list is.
        assertEquals("Palo Alto\nMenlo Park\nRedwood City\nSan Mateo\nDaly City", text(s, R.id.textview_nearby));
        assertEquals(View.VISIBLE, s.findViewById(R.id.textview_label_nearby).getVisibility());
        Intent map = openMap(s);
        // The map receives the city's own coordinates, compared within 1e-6.
        assertEquals(37.3861, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(-122.0839, map.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("Mountain View,California", map.getStringExtra("city"));
    }

    @Test
    public void emptyInputStartsNoSearchAndMapWithoutResultShowsTheUsPoint() {
        TrackerSearchScreen s = search("us", "");
        EditText input = s.findViewById(R.id.edittext);
        // Pressing the keyboard's search action with an empty field starts no search either.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, s.findViewById(R.id.linearlayout_search_result).getVisibility());
        assertEquals("", text(s, R.id.textView_number));
        Intent map = openMap(s);
        // With no result, the map gets a fixed US point and the united_states string as its city.
        assertEquals(37.0, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(-95.7, map.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals(s.getString(R.string.united_states), map.getStringExtra("city"));
    }

    /** The SIM's country entry ("India (+91)") gives the code put before numbers of up to 10 digits. */
    @Test
    public void simCountryEntryGivesTheDialCodeOfShortNumbers() {
        TrackerSearchScreen in = search("in", "9876543210");
        assertEquals("+919876543210", text(in, R.id.textView_number));
        assertEquals("Punjab", text(in, R.id.textview_main_city));
        // This place has no nearby cities, so that view is hidden.
        assertEquals(View.GONE, in.findViewById(R.id.textview_nearby).getVisibility());
        assertEquals(30.7333, openMap(in).getDoubleExtra("latitude", 0), 1e-6);

        TrackerSearchScreen gb = search("gb", "2079460123"); // another country: libphonenumber's place
        assertEquals("+442079460123", text(gb, R.id.textView_number));
        assertEquals("London", text(gb, R.id.textview_main_city));

        // a country with no entry falls back to +1; a leading 1 of a longer number is replaced by it
        TrackerSearchScreen zz = search("zz", "16502530000");
        // This number has 11 digits; its leading 1 is replaced by the +1 fallback, which gives
        // "+16502530000".
        assertEquals("+16502530000", text(zz, R.id.textView_number));
        assertEquals("Mountain View,California", text(zz, R.id.textview_main_city));

        TrackerSearchScreen full = search("us", "+91 9876543210"); // longer numbers are kept as typed
        assertEquals("+91 9876543210", text(full, R.id.textView_number));
        assertEquals("Punjab", text(full, R.id.textview_main_city));
    }
}
