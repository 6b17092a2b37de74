/*
 * Shows one stored message with its sender, text and send time, plus a map marker at its position
 * when that position is usable. onCreate loads the message named by the intent's message_id, fills
 * the views and starts map setup, which reaches initMap once the map is delivered asynchronously.
 * The route button polls the shared DataContext.imokController for the device's position, with the
 * fallbacks the inline comments describe, and opens a maps URL from there to the message. onCreate
 * creates that controller when it is absent, so the button can rely on it.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;

public class MessageDetail extends FragmentActivity {

    private TextView txtFrom;
    private TextView txtMessage;
    private TextView txtSendDate;
    private TextView txtTitle;
    private Button button;
    private Button close;
    private Message message;
    /**
     * Null until the map callback delivers it; setUpMapIfNeeded checks it.
     */
    private GoogleMap mMap;
    /**
     * The single marker shown; it is removed before a new one is added.
     */
    private Marker mMarker;
    /**
     * Application context kept for the failure toast in the route listener.
     */
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);

        txtFrom = (TextView) findViewById(R.id.txt_from);
        txtMessage = (TextView) findViewById(R.id.txt_menssage);
        txtSendDate = (TextView) findViewById(R.id.txt_send_date);
        txtTitle = (TextView) findViewById(R.id.title_message);
        button = (Button) findViewById(R.id.traceroute);
        close = (Button) findViewById(R.id.close);

        Intent intent = getIntent();
        // Falls back to message id 1 when the extra is missing.
        int id = intent.getIntExtra("message_id", 1);

        DatabaseManager db = new DatabaseManager(getApplicationContext());
        message = db.getMessage(id);
        // Opened from a push, no screen may have made the shared controller that the route reads.
        if (DataContext.imokController == null) {
            DataContext.imokController = new ImokController(db.getUser(), getApplicationContext());
        }
        String from;
        // With a stored name the sender shows as "name - number", otherwise as the number alone.
        if (message.getFromName().isEmpty()) {
            from = message.getFrom();
        } else {
            from = message.getFromName() + " - " + message.getFrom();
        }
        txtFrom.setText(from);
        txtMessage.setText(message.getText());

        // Day/month/year with a 24-hour clock, for example 05/03/2020 14:07:09.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        txtSendDate.setText(sdf.format(message.getDate()));

        // Request-situation messages show the title, and initMap hides their map.
        txtTitle.setVisibility(message.isRequestSituation() ? View.VISIBLE : View.GONE);

        // The map may arrive after onCreate returns; initMap then runs from the callback.
        setUpMapIfNeeded();

        ctx= getApplicationContext();

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tenta a localização atual; após 10 falhas passa para wifi e por fim para a última localização conhecida
                double[] current;
                // wifi selects the source passed to getCurrentLocation. A coordinate of exactly 0 on
                // either axis counts as no fix.
                boolean wifi = false;
                // j counts tries within the current phase.
                int j=0;
                do {
                    current = DataContext.imokController.getCurrentLocation(wifi);
                    // The first phase makes 10 tries (j 0 to 9). Here wifi flips and j resets to 0;
                    // the j++ below then makes it 1, so the second phase starts at j=1.
                    if((current == null || current[0] == 0 || current[1] == 0)&& !wifi && j==9){
                        wifi=true;
                        j=0;
                    }
                    // In the wifi phase the try at j=9 also falls back to the last known location,
                    // first with false then with true. If that fails too, one more wifi try runs
                    // at j=10 and the loop ends with j=11. The first phase makes up to 10
                    // current-location calls and the second up to 10 more.
                    if((current == null || current[0] == 0 || current[1] == 0)&& wifi&& j==9){
                        current= DataContext.imokController.getLastLocation(false);
                        if(current == null || current[0] == 0 || current[1] == 0)
                            current = DataContext.imokController.getLastLocation(true);
                    }
                    // Any pair with both values non-zero ends the polling at once.
                    if (current != null && current[0] != 0 && current[1] != 0)
                        break;
                    j++;
                } while(j<=10);

                // Only a break before j reaches 10 counts as success; current then holds a non-zero
                // pair.
                if(j<10){
                    // saddr is the device's current position and daddr the message's position.
                    Intent i1 = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr="+current[0]+","+current[1]+"&daddr="+message.getLatitude()+","+message.getLongitude()));
                    startActivity(i1);}
                else
                    Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(R.string.localizacao_atual_incorreta), Toast.LENGTH_LONG).show();
            }});
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With no map yet, asks the SupportMapFragment for it and runs initMap in the callback; with a
     * map already held, runs initMap directly.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            initMap();
                        }
                    });
        } else {
            initMap();
        }
    }

    public void initMap() {
        // The map fragment is hidden when there is no message, when either coordinate is exactly
        // 0.0, or for a request situation; otherwise the camera moves to the message at zoom 15
        // and a marker is placed.
        if (message == null || message.getLatitude() == 0.0 || message.getLongitude() == 0.0 ||
                message.isRequestSituation()) {
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.map));
            fragmentTransaction.commit();
        } else {
            mMap.setTrafficEnabled(false);
            mMap.setBuildingsEnabled(true);
            LatLng mLatLng = new LatLng(message.getLatitude(), message.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(message.getLatitude(), message.getLongitude()))
                    .draggable(true)
                    .alpha(0.9f)
                    .visible(true);

            // Keeps a single marker on the map if initMap runs more than once.
            if (mMarker != null) {
                mMarker.remove();
            }

            // Alert level 3 gives a red marker and every other level a green one.
            if (message.getAlertLevel() == 3) {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            }

            mMarker = mMap.addMarker(markerOptions);

            // Returning true replaces the map's default click handling with showing the info
            // window and panning to the marker.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    return true;
                }
            });

        }
    }


}
