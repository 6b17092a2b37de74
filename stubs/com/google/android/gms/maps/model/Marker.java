/*
 * Stand-in for the Maps SDK (its renderer needs Google Play services, which can't run here): a
 * marker placed on a GoogleMap from its options.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final MarkerOptions options;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void showInfoWindow() {
    }

    public void remove() {
        onMap.remove(this);
    }
}
