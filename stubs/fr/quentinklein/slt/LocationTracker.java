/*
 * Small replacement for the location tracker library (not served here), over LocationManager: it
 * asks the chosen enabled providers for updates, hands each fix to onLocationFound, and calls
 * onTimeout when no fix came within the settings' timeout.
 */
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class LocationTracker implements LocationListener {

    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean found;
    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (!found) {
                onTimeout();
            }
        }
    };

    public LocationTracker(Context context, TrackerSettings settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    public void startListening() {
        found = false;
        request(settings.useGPS, LocationManager.GPS_PROVIDER);
        request(settings.useNetwork, LocationManager.NETWORK_PROVIDER);
        request(settings.usePassive, LocationManager.PASSIVE_PROVIDER);
        handler.postDelayed(timeoutCheck, settings.timeout);
    }

    public void stopListening() {
        handler.removeCallbacks(timeoutCheck);
        locationManager.removeUpdates(this);
    }

    private void request(boolean use, String provider) {
        if (use && locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        found = true;
        onLocationFound(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
