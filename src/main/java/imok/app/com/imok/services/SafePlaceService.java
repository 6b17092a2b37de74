/*
 * Service, started repeatedly, that takes one location fix and compares it with the stored places.
 * It messages contacts on entering a safe place and warns the user on entering a dangerous one.
 * onStartCommand loads contacts, places and preferences, then starts a LocationTracker whose
 * onLocationFound calls getPlaceStatus and stops listening after the first fix. "safe" and
 * "danger" booleans in the "IOKAY" shared preferences make each alert fire once per entry. Each
 * flag resets when a fix falls outside that kind of place, and a dangerous entry is also saved as
 * a message through persistbadPlaceMessage.
 */
package imok.app.com.imok.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Message;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;
import imok.app.com.imok.SafePlace;

import java.util.ArrayList;
import java.util.Date;

public class SafePlaceService extends Service {
    private DatabaseManager bd;
    double[] location;
    /**
     * Places loaded on every start; getPlaceStatus reads them from the location callback.
     */
    ArrayList<SafePlace> safePlaces;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bd = new DatabaseManager(getApplicationContext());
        Log.d("ALARM", "ON");
        if(DataContext.imokController == null){
            DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
        }
        final SharedPreferences share =  getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
        boolean timeToActivate = share.getBoolean("activate", false);
        final ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
        safePlaces = (ArrayList<SafePlace>) bd.getAllplaces();



        final Preferences prefs = bd.getPreferences();
        // Without stored preferences the service returns early, before any location tracking
        // starts.
        if (prefs == null) {
            bd.close();
            return START_NOT_STICKY;
        }
        if (anjos.size() >= 0) {
            // Uses the GPS, network and passive providers with 60 000 ms between updates; the
            // tracker stops after the first fix or on timeout.
            TrackerSettings settings =
                    new TrackerSettings()
                            .setUseGPS(true)
                            .setUseNetwork(true)
                            .setUsePassive(true)
                            .setTimeBetweenUpdates(60 * 1000);
            LocationTracker tracker = new LocationTracker(getApplicationContext(), settings) {

                @Override
                public void onLocationFound(Location location) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    Log.d("ALARM", "LAT: " + lat + "  LONG: " + lng);
                    int status = getPlaceStatus(lat, lng);
                    // Status 1 is a safe place: the OK message goes out only on the first fix
                    // inside. Any fix outside a safe place clears the flag, so the next entry
                    // sends again.
                    if(status == 1){
                        boolean alreadySafe = share.getBoolean("safe", false);
                        Log.d("ALARM", "Already Safe " + alreadySafe);
                        if(!alreadySafe) {
                            DataContext.imokController.sendOkMsg(prefs, anjos, true);
                            share.edit().putBoolean("safe", true).apply();
                        }
                    }else{
                        share.edit().putBoolean("safe", false).apply();
                    }
                    // Status 2 is a dangerous place: the notification and stored message happen
                    // once per entry, with the same reset once a fix is outside.
                    if(status == 2){
                        boolean alreadyInDanger = share.getBoolean("danger", false);
                        if(!alreadyInDanger) {
                            sendNotification(getApplicationContext().getResources().getString(R.string.localperigoso), getApplicationContext());
                            share.edit().putBoolean("danger", true).apply();
                            persistbadPlaceMessage(lat, lng);
                        }
                    }else{
                        share.edit().putBoolean("danger", false).apply();
                    }

                    Log.d("ALARM", "Stopping");
                    stopListening();
                }

                @Override
                public void onTimeout() {
                    stopListening();
                }
            };
            tracker.startListening();
        }
        // Flips the "activate" preference on every start: false becomes true, and the next start
        // sets it back to false.
        if (!timeToActivate) {
            timeToActivate = true;
        } else {
            timeToActivate = false;
        }
        share.edit().putBoolean("activate", timeToActivate).apply();
        if(DataContext.imokController == null){
            DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
        }
        bd.close();
        DataContext.imokController.removeLocationListner();

        // START_STICKY, which asks the system to recreate the service after it is killed, is
        // returned only when getKeepLocation() is 1.
        if(prefs.getKeepLocation() == 1){
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Haversine distance on a sphere of radius 6371 km, converted to metres. For example, two
     * points 0.01° of latitude apart on the same meridian give about 1112 m.
     */
    private double getDistanceFromLatLonInMeters(double lat1, double lon1, double lat2, double lon2){
        int R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2-lat1);  // deg2rad below
        double dLon = deg2rad(lon2-lon1);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2)
                ;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c * 1000; // Distance in meters
        return d;
    }

    private double deg2rad(double deg) {
        return Math.toRadians(deg);
    }

    /**
     * The grouped, red-tinted warning has no tap action. Id 0 replaces any earlier notification
     * the app posted with that id.
     */
    private void sendNotification(String message, Context ctx) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.noticon)
                .setGroup("badplaces")
                .setContentTitle(ctx.getResources().getString(R.string.localtitulo))
                .setContentText(message)
                .setSubText("iOkay")
                .setColor(ctx.getResources().getColor(R.color.apptheme_red_dark))
                .setAutoCancel(true)
                .setSound(defaultSoundUri);


        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }

    /**
     * Places are checked in list order and the first match wins. An unsafe place matches within
     * its range plus a 300 m margin and returns 2; a safe place matches within its plain range and
     * returns 1. No match returns 0. For example, an unsafe place with range 200 matches any fix
     * up to 500 m away.
     */
    private int getPlaceStatus(double lat, double lng){
        for(int i =0; i < safePlaces.size(); i++){
            SafePlace place = safePlaces.get(i);
            int range = place.getRange();
            double dist = getDistanceFromLatLonInMeters(lat, lng, Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
            if(place.getIssafe() == 0){
                range = range + 300;
                if(dist <= range){
                    return 2;
                }
            }else{
                if(dist <= range) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * The alert level is fixed at 5, and the coordinates are those of the fix that triggered the
     * warning.
     */
    private  void persistbadPlaceMessage(double latitude, double longitude){
        // Store the warning as a message
        Message message = new Message();
        message.setText(getApplicationContext().getResources().getString(R.string.localtitulo));
        message.setFrom("iOkay App");
        message.setLatitude(latitude);
        message.setLongitude(longitude);
        message.setFromName("iOkay App");
        message.setAlertLevel(5);
        message.setDate(new Date());

        DatabaseManager db = new DatabaseManager(getApplicationContext());
        db.createMessage(message);
        db.closeDB();

    }
}
