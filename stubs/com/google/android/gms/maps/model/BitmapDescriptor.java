/*
 * Stand-in for the Maps SDK (its renderer needs Google Play services, which can't run here): a
 * marker icon, either a drawable resource or a default marker of a hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    public int getResourceId() {
        return resourceId;
    }

    public float getHue() {
        return hue;
    }
}
