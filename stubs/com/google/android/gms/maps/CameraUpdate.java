// Stand-in for Google Maps' CameraUpdate: the map has no camera to move, so it holds nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
