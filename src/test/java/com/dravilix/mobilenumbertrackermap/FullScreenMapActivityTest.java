/*
 * Starts the full-screen map with latitude, longitude and city passed as extras. After idling the
 * main looper so the map callback runs, the map view's first child must read the city followed by
 * the coordinates.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class FullScreenMapActivityTest {

    @Test
    public void showsOnePinAtTheGivenPointTitledWithTheCity() {
        Intent i = new Intent().putExtra("latitude", 19.076).putExtra("longitude", 72.8777)
                .putExtra("city", "Mumbai,Maharashtra");
        FullScreenMapActivity map = Robolectric.buildActivity(FullScreenMapActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup mapView = map.findViewById(R.id.map_view);
        assertEquals("Mumbai,Maharashtra 19.076, 72.8777", ((TextView) mapView.getChildAt(0)).getText().toString());
    }
}
