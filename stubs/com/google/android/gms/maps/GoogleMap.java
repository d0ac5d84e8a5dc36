// Stand-in for Google Maps' GoogleMap: each marker is written as a text line (title, then coordinates) into its MapView.
package com.google.android.gms.maps;

import android.widget.TextView;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final TextView text;

    GoogleMap(TextView text) { this.text = text; }

    public void setMinZoomPreference(float zoom) {} // no tiles, nothing to zoom

    public void addMarker(MarkerOptions m) {
        String title = m.getTitle() == null ? "" : m.getTitle() + " ";
        if (text.length() > 0) text.append("\n");
        text.append(title + m.getPosition().latitude + ", " + m.getPosition().longitude);
    }

    public void moveCamera(CameraUpdate update) {} // no tiles, nothing to move
}
