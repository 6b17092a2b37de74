/*
 * Stand-in for the Maps SDK (its renderer needs Google Play services, which can't run here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
