/*
 * Shows stored places on a Google map and lets the user add and delete safe places. Once the map
 * is ready, initMap centres it on the last known location, sets the click listeners and draws
 * every record from DatabaseManager: safe places with their saved radius, others as danger zones.
 * Tapping the add text arms readyToAdd, first showing a battery notice while no safe place exists.
 * The next map tap opens a range picker that saves and draws the place. A marker tap offers
 * deletion, after which the map is cleared and redrawn, and the static DataContext.locating flag
 * is shared with the alarm methods that schedule SafePlaceService.
 */
package imok.app.com.imok;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import imok.app.com.imok.services.SafePlaceService;

import java.util.ArrayList;

public class SafeplacesFragment extends Fragment {

    View rootView;
    private GoogleMap map;
    private LocationManager locationManager;
    private DatabaseManager bd;
    private TextView add;
    /**
     * readyToAdd makes the next map tap open the range dialog; first is true while the database
     * holds no safe place and sends the add tap through the battery notice.
     */
    private boolean readyToAdd, first;
    private Tracker mTracker;
	private final int REPEAT_TIME = 300000; // 5 minutos
	PendingIntent pintent;
	AlarmManager alarm;

    public SafeplacesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier onCreateView may still hang on its old container, so it is
        // detached before a new view is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_safeplaces, container, false);
        } catch (InflateException e) {
            map.clear();
        }

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        add = (TextView) rootView.findViewById(R.id.textView10);

        mTracker = application.getDefaultTracker();

        // Both flags are reset on every view creation; populateMap sets first again when no safe
        // place is stored.
        readyToAdd = false;
        first = false;

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                //Botao para adicionar um novo lugar seguro
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (first) { // mensagem caso primeiro uso
                            showBatteryDialog();
                        }else {
                            readyToAdd = true;
                            add.setText(R.string.adding);
                        }
                    }
                });

                // map must be assigned before initMap, which uses it directly.
                map = googleMap;

                initMap();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.w("SF", "Destroy HA" );
    }

    @Override
    public void onResume() {
        super.onResume();
        //Google Analytics
        mTracker.setScreenName("Image~Tela Safe Places");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.w("SF", "RESUMED" );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.w("SF", "Destroy View" );
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Asks for the best enabled provider under empty Criteria and takes its cached fix; with no
     * enabled provider or no cached fix the camera keeps its default position, but the listeners
     * and markers are still set up.
     */
    public void initMap() {
        Location location = null;
        String provider;

        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria cr = new Criteria();
        provider = locationManager.getBestProvider(cr, true);

        if (provider!=null) {
            location = locationManager.getLastKnownLocation(provider);
        }

        if (location!=null) {

            double latitue = location.getLatitude();
            double longitude = location.getLongitude();

            LatLng ll = new LatLng(latitue, longitude);

            map.setMyLocationEnabled(true);
            map.moveCamera(CameraUpdateFactory.newLatLng(ll));
            // Zoom level 15 is applied after the move, animated from the current zoom.
            map.animateCamera(CameraUpdateFactory.zoomTo(15));
        }

        setMapListeners(map);
        populateMap();
    }

    public void setMapListeners(GoogleMap gmap) {
        //Listener para adicionar marcadores
        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps are ignored unless the add text has armed readyToAdd.
                if (readyToAdd) {
                    showRangeDialog(latLng);
                }
            }
        });

        //Listens on marker clicks
        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showDeleteDialog(marker);
                // Returning true consumes the click, so the map skips its default marker behaviour
                // of showing an info window and moving the camera.
                return true;
            }
        });
    }

    /**
     * Rebuilds every marker and circle from the database; when redrawing, callers clear the map
     * first, as showDeleteDialog does.
     */
    public void populateMap () {
    	int safeCount = 0;
        
        bd = new DatabaseManager(getActivity().getApplicationContext());

        ArrayList<SafePlace> places = (ArrayList<SafePlace>) bd.getAllplaces();
        
        for (int i = 0; i < places.size(); i++) {
        
        	SafePlace sp = places.get(i);
        	
        	if (sp.getIssafe()==1) {
        		// Coordinates are stored as strings and parsed here; a string that is not a number
        		// throws NumberFormatException.
        		LatLng ll = new LatLng(Double.valueOf(sp.getLatitude()),Double.valueOf(sp.getLongitude()));
        		MapMarker mm = new MapMarker();
        		mm.setPosition(ll);
        		mm.setRadius(sp.getRange());
        		safeCount++;
        		// The record id goes onto the marker; showDeleteDialog reads it back from the
        		// marker title to delete the record.
        		mm.setId(sp.getId());
        		Log.w("SF", "Adding:" + sp.getId());
        		map.addMarker(mm.getMarkerOptions());
        		map.addCircle(mm.getCircleOptions());
        		
        	} else {
        		LatLng ll = new LatLng(Double.valueOf(sp.getLatitude()),Double.valueOf(sp.getLongitude()));
        		MapMarker mm = new MapMarker();
        		mm.setPosition(ll);
        		mm.setId(sp.getId());
        		mm.enableDanger();
        		// Places that are not safe get a fixed radius of 300 instead of a stored range.
        		mm.setRadius(300);
        		map.addMarker(mm.getMarkerOptions());
        		map.addCircle(mm.getCircleOptions());
        	}
        }
        
        // Example: with only danger records stored, safeCount stays 0, so first becomes true and
        // the next add tap shows the battery notice.
        if (safeCount==0) {
        	first = true;
        }

        // An empty table is seeded with the dangerous places, and the method runs again to draw
        // them.
        if(places.size()==0){
            bd.insertAllDangerousPlaces(getContext());
            bd.close();
            populateMap();
        }
        bd.close();
    }
    
	/**
	 * The DataContext.locating check stops repeated calls from scheduling a second alarm; the
	 * first run fires at once (currentTimeMillis), then every REPEAT_TIME, and RTC_WAKEUP wakes
	 * the device for it.
	 */
	public void registerAlarmManager() {
		if (!DataContext.locating) {
			// Registra serviço para localizar lugares perigosos/seguros e a app estar "bem"
			/** Registrando as informacoes passadas para o Alarme
	         *  ele ira verificar a situacao do usuario
	         **/
	     	Intent intent = new Intent(getActivity(), SafePlaceService.class);
	        pintent = PendingIntent.getService(getActivity(), 0, intent, 0);
	        DataContext.locating = true;
	        
			// AlarmeManager para verificacao
			alarm = (AlarmManager) getActivity()
					.getSystemService(Context.ALARM_SERVICE);

	        // Toda vez que o Rastreio for iniciado, verificar a necessidade de chamar o rastreio
	        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), REPEAT_TIME, pintent);
		}
	}
	
    /**
     * Cancels the alarm and the PendingIntent only when this instance scheduled them, then nulls
     * both so a second call skips the cancel; the locating flag is cleared in every case, so
     * registerAlarmManager can schedule again.
     */
    public void unregisterAlarmManager() {
    	try {
    		
    		if (alarm!=null && pintent!=null) {
    			alarm.cancel(pintent);
     		   pintent.cancel();
     		   alarm = null;
     		   pintent = null;
     	   }
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		Log.e("com.imok", e.getMessage());
    	}
    	
        
        DataContext.locating = false;
	}
    
    /**
     * Shown from the add tap while first is true; OK arms add mode, and Cancel leaves readyToAdd
     * false.
     */
    public void showBatteryDialog() {

        // custom dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));

        alert.setMessage(R.string.battery_alert);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	readyToAdd = true;
       		 	add.setText(R.string.adding);
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        
        AlertDialog dialog = alert.create();

        dialog.show();
    }
    
    /**
     * Always returns 0; the chosen range is handled entirely in the OK listener.
     */
    public int showRangeDialog(final LatLng latLng) {

        // custom dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));

        alert.setTitle(R.string.range);

        final NumberPicker picker = new NumberPicker(getActivity());
        // The picker shows these labels but returns an index from 0 to 11; for example, index 5
        // maps to "100", which becomes the radius.
        final String []vals = new String [] {"10","20","30","40","50","100","200","300","400","500","1000","2000"};
        picker.setMaxValue(vals.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(vals);
        
        alert.setView(picker);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	int range = Integer.parseInt(vals[picker.getValue()]);

                // Add mode is disarmed before saving, so further map taps are ignored until the
                // add text is tapped again.
                readyToAdd = false;

                bd = new DatabaseManager(getActivity().getApplicationContext());

                SafePlace sp = new SafePlace();
                sp.setRange(range);
                sp.setLatitude(String.valueOf(latLng.latitude));
                sp.setLongitude(String.valueOf(latLng.longitude));
                sp.setIssafe(1);

                // The id returned by the insert is put on the new marker, so the place can be
                // deleted without reloading the map.
                long id = bd.createSafeplace(sp);

                bd.closeDB();

                MapMarker mm = new MapMarker();
                mm.setPosition(latLng);
                mm.setRadius(range);
                mm.setId(id);

                map.addMarker(mm.getMarkerOptions());
                map.addCircle(mm.getCircleOptions());
                add.setText(R.string.new_place);

                // Saving a safe place ends the first-use state and sets the shared locating flag.
                if (first) {
                    first = false;
                }

                DataContext.locating = true;
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // readyToAdd stays true here, so the next map tap opens this dialog again.
                        add.setText(R.string.new_place);
                    }
                });
        
        AlertDialog dialog = alert.create();

        dialog.show();

        return 0;
    }

    /**
     * Deletes the tapped place after confirmation.
     */
    public void showDeleteDialog(final Marker marker) {

        // custom dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));

        alert.setTitle(R.string.delete);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		bd = new DatabaseManager(getActivity().getApplicationContext());
        		Log.w("SF", "Delete:" + marker.getTitle());
        		
        		// The marker title holds the record id set in populateMap or showRangeDialog;
        		// Long.parseLong throws if it is not numeric.
        		bd.deleteSafeplace(Long.parseLong(marker.getTitle()));
        		
        		ArrayList<SafePlace> places = (ArrayList<SafePlace>) bd.getAllplaces();
        		
        		// When no record remains, the shared locating flag is cleared.
        		if (places.size()<=0) {
        			DataContext.locating = false;
        		}
        		
        		bd.closeDB();
        		
        		// Clearing removes every marker and circle before populateMap redraws from the
        		// database; if the table is now empty, populateMap seeds the dangerous places
        		// again.
        		map.clear();
        		
        		populateMap();
            }
        });

        alert.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
        
        AlertDialog dialog = alert.create();

        dialog.show();
    }

    /**
     * Loads the dangerous-place list from DangerousPlaces, using the fragment's context.
     */
    private ArrayList<SafePlace> getDangerousPlaces() {

        DangerousPlaces dangerousPlaces = new DangerousPlaces(getContext());

        return dangerousPlaces.getDangerousPlaces();
    }
}
