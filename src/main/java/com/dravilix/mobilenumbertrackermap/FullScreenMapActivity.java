/*
 * Shows one marker on a full-screen MapView at the latitude, longitude and city passed as intent
 * extras. A MapView placed in an activity needs its lifecycle forwarded, so onCreate passes on the
 * saved state, and the start, resume, pause, stop and destroy callbacks each call the matching
 * MapView method. getMapAsync later hands the map to onMapReady, which reads the fields filled in
 * onCreate.
 */
package com.dravilix.mobilenumbertrackermap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class FullScreenMapActivity extends AppCompatActivity implements OnMapReadyCallback  {
    private MapView mapView;
    private double latitude, longitude;
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_map);

        setupToolbar();

        mapView = (MapView) findViewById(R.id.map_view);
        // The MapView has to receive onCreate before getMapAsync is called on it.
        mapView.onCreate(savedInstanceState);

        // Without extras, latitude and longitude stay 0.0 and city stays null, and onMapReady uses those
        // values.
        if (getIntent() != null && getIntent().getExtras() != null) {
            latitude = getIntent().getExtras().getDouble("latitude");
            longitude = getIntent().getExtras().getDouble("longitude");
            city = getIntent().getExtras().getString("city");
        }

        mapView.getMapAsync(this);





    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        LatLng position = new LatLng(latitude,longitude);
        Log.e("test","onMapReady lat "+position.latitude+" lon "+position.longitude);
        // moveCamera below keeps the current zoom, and this floor keeps that zoom at level 12 or
        // closer.
        googleMap.setMinZoomPreference(12.0F);

        // Add a marker at the given position and move the camera there
        googleMap.addMarker(new MarkerOptions().position(position).title(city));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
    }
}
