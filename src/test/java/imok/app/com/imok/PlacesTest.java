/*
 * Robolectric tests for places and automatic messages: the places tab map, SafePlaceService runs
 * fed with simulated fixes, and the Wi-Fi listener service reacting to connectivity broadcasts.
 * Places go straight into the database, fixes and network changes are simulated through shadows,
 * and the main looper is idled after each one so queued callbacks run before the assertions.
 * Outgoing sends are counted through the shared base's backend requests, and where the expected
 * count may arrive late it is polled with waitFor.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import imok.app.com.imok.services.IokayWifiListenerService;
import imok.app.com.imok.services.SafePlaceService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class PlacesTest extends AppTestBase {

    /**
     * Presses the positive button of the latest dialog and runs pending main-looper work, so each
     * step of the add and delete flow completes before the next begins.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placesTabSeedsDangerousPlacesAddsASafeOneAndDeletesOnMarkerTap() {
        registerUser();
        SafeplacesFragment tab = openTab(4, SafeplacesFragment.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);

        // Opening the tab leaves three dangerous places in the database; the first marker uses the
        // dangerplace icon and the first circle has a 300 m radius.
        assertEquals(3, new DatabaseManager(context).getAllplaces().size());
        assertEquals(3, map[0].getMarkers().size());
        assertEquals(R.drawable.dangerplace, map[0].getMarkers().get(0).getIcon().getResourceId());
        assertEquals(300, map[0].getCircles().get(0).getRadius(), 0);

        TextView add = tab.getView().findViewById(R.id.textView10);
        // Tapping add and confirming switches the tab into adding mode, shown by the label text;
        // the next map tap picks the point and the second confirmation saves it.
        add.performClick();
        ok();
        assertEquals(context.getString(R.string.adding), add.getText().toString());
        map[0].tap(new LatLng(-23.5, -46.6));
        ok();
        // The new place is the fourth row, saved as safe with range 10 and the tapped latitude
        // stored as the string "-23.5".
        SafePlace safe = new DatabaseManager(context).getAllplaces().get(3);
        assertEquals(1, safe.getIssafe());
        assertEquals(10, safe.getRange());
        assertEquals("-23.5", safe.getLatitude());
        assertEquals(4, map[0].getMarkers().size());
        assertEquals(R.drawable.safe_marker, map[0].getMarkers().get(3).getIcon().getResourceId());

        // Tapping the new marker and confirming removes it from both the database and the map.
        map[0].tap(map[0].getMarkers().get(3));
        ok();
        assertEquals(3, new DatabaseManager(context).getAllplaces().size());
        assertEquals(3, map[0].getMarkers().size());
    }

    /**
     * Coordinates are stored as strings through String.valueOf, so -23.5 becomes "-23.5"; safe is
     * 1 for a safe place and 0 for a dangerous one.
     */
    private SafePlace place(double lat, double lng, int range, int safe) {
        SafePlace place = new SafePlace();
        place.setLatitude(String.valueOf(lat));
        place.setLongitude(String.valueOf(lng));
        place.setRange(range);
        place.setIssafe(safe);
        new DatabaseManager(context).createSafeplace(place);
        return place;
    }

    /** One run of the alarm's service, with one fix at that point. */
    private void check(double lat, double lng) {
        // The service is started before the fix is simulated so that the fix reaches it when the
        // looper is idled; the fix is stamped with the current time.
        Robolectric.buildService(SafePlaceService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void safePlaceCheckSendsOkOnEnteringAndWarnsOnceNearDanger() throws Exception {
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(SafePlaceService.class).create().get()
                .onStartCommand(null, 0, 1));
        registerUser();
        addContact("Bia", "+5511911111111");
        // A safe place and a dangerous place, both with range 100, hundreds of kilometres apart.
        place(-23.5, -46.6, 100, 1);
        place(-22.9, -43.2, 100, 0);

        // 0.0005 degrees of latitude is about 55 m, inside the 100 m safe range, so one send goes
        // out whose text is okMsg followed by a maps link to the fix.
        check(-23.5005, -46.6);
        JSONObject sent = new JSONObject(backend.requests.stream().filter(r -> r.startsWith("POST /api/message/send"))
                .findFirst().map(r -> r.substring(r.indexOf('{'))).orElseThrow(AssertionError::new));
        assertTrue(sent.getString("text").startsWith(context.getString(R.string.okMsg) + " https://maps.google.com/maps?q=-23.5005,-46.6"));
        // A second fix inside the same place must not send again; the sleep gives any extra send
        // time to show up before the count is read.
        check(-23.5, -46.6);
        Thread.sleep(200);
        assertEquals(1, sends());

        NotificationManager notifications = (NotificationManager) context.getSystemService(NotificationManager.class);
        // The first fix is about 333 m from the dangerous place and the second is on it; together
        // they yield exactly one notification and one stored message with alert level 5.
        check(-22.9030, -43.2);
        check(-22.9, -43.2);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(5, new DatabaseManager(context).getMessages().get(0).getAlertLevel());
        assertEquals(1, new DatabaseManager(context).getMessages().size());

        // Moving far from both places and then back into the safe place yields a second send.
        check(0.5, 0.5);
        check(-23.5, -46.6);
        waitFor(() -> sends() == 2);
    }

    /**
     * Makes a network of the given type active, broadcasts the connectivity change carrying it,
     * then idles the looper so the broadcast is handled before returning.
     */
    private void join(int type) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joiningTheHomeWifiSendsArrivedOnce() throws Exception {
        Preferences prefs = registerUser();
        prefs.setEnviarCheguei(0);
        // Matches the SSID given to the shadow WifiInfo below, so joining Wi-Fi counts as reaching
        // home.
        prefs.setHomeSSID("CasaWifi");
        updatePrefs(prefs);
        addContact("Bia", "+5511911111111");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CasaWifi");
        shadowOf((WifiManager) context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The listener service is created before any broadcast is sent.
        Robolectric.buildService(IokayWifiListenerService.class).create();

        // Two Wi-Fi joins in a row give a single send, and its request carries the cheguei_msg
        // text.
        join(ConnectivityManager.TYPE_WIFI);
        join(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> sends() == 1);
        assertTrue(backend.requests.get(0).contains(context.getString(R.string.cheguei_msg)));
        // Dropping to mobile and joining Wi-Fi again allows a second send.
        join(ConnectivityManager.TYPE_MOBILE);
        join(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> sends() == 2);
    }
}
