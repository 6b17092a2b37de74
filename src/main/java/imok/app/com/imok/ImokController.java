/*
 * Sends the user's alerts to contacts and tracks the phone's position for them. Two location
 * listeners, started by the constructor, keep the latest GPS and network fixes in two shared
 * arrays. The send methods read those arrays, may retry until a fix appears and add a map link,
 * then pass everything to sendMessages. sendMessages posts the message to the REST service when a
 * network is up and texts by SMS the recipients the server returns; it texts every contact if the
 * request fails or the phone is offline. Each public send method first appends members of enabled
 * groups to the caller's contact list.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.MessagesEndpoint;
import imok.app.com.imok.rest.models.SendModel;
import imok.app.com.imok.rest.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImokController {
	/**
	 * Number of reads per source in getLatLongMsg and getLatLong: ten from the GPS array, then ten
	 * from the network array, then the last known fixes.
	 */
	private static final int MAXTRIES = 10;
	/**
	 * removeLocationListner sets this to null, and getLastLocation(String) re-creates the manager
	 * and listeners when it finds it null.
	 */
	private LocationManager lm;
	private LocationListener locationListnerGPS;
	private LocationListener locationListnerNetwork;
	/**
	 * Latest GPS fix as [latitude, longitude]; {0, 0} means no fix yet. getCurrentLocation returns
	 * this array itself, so a reader sees later updates.
	 */
	double locationGPS[] = new double[2];
	/**
	 * Same as locationGPS, but written by the network listener.
	 */
	double locationNETWORK[] = new double[2];
	private User user;
	private SmsManager sms;

    /**
     * Used for system services, the database and the online check; sendMessages always uses this
     * field, not the contexts passed to other methods.
     */
    Context ctx = null;


	public ImokController(User u, Context ctx){
        user= u;
        sms = SmsManager.getDefault();
        this.ctx = ctx;
        // Listening starts at once, so fixes can arrive before the first message is sent.
        startLocationListner();
	}


	public void renewLocationListner(){
        // Removing first stops the old listeners from receiving updates alongside the new ones.
        removeLocationListner();
        startLocationListner();
	}

    public void removeLocationListner(){
        if(locationListnerGPS != null)
            lm.removeUpdates(locationListnerGPS);
        if(locationListnerNetwork != null)
            lm.removeUpdates(locationListnerNetwork);
        locationListnerGPS =  null;
        locationListnerNetwork =  null;
        // Setting lm to null is how getLastLocation(String) knows that listening stopped and must
        // restart.
        lm = null;
    }

    public void startLocationListner() {
        locationListnerGPS = new LocationListnerGPSImok();
        locationListnerNetwork = new LocationListnerNETWORKImok();

        lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment are registered; one turned on later gets no
        // updates until the listeners start again. Updates are requested at most every 1000 ms and
        // after 1 m of movement.
        if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER  ))
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListnerGPS);
        if(lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER  ))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, locationListnerNetwork);
    }

	/**
	 * With hold set, the message waits for a fix through getLatLongMsg and carries a map link and
	 * coordinates; without it, the message goes at once with 0.0, 0.0 and no link. Alert level 1.
	 */
	public void sendOkMsg(Preferences preferences, ArrayList<Anjo> anjos, boolean hold){
		String msg = preferences.getOkMsg();
		double lat = 0.0;
		double lng = 0.0;

        try {
            // The caller's list grows in place. If loading the groups throws, no group member is
            // added and the message still goes to the contacts already in the list.
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		if (hold){
			double[] location = getCurrentLocation(false);
			lat = location[0]; lng = location[1];
			getLatLongMsg(location, anjos, msg, lat, lng, 1);
	}else sendMessages(anjos, msg, lat, lng, false, 1);
}

	public void sendBadMsg(Context ctx, Preferences preferences, ArrayList<Anjo> anjos){
		String msg = preferences.getBadMsg();
		// Always waits for a fix through getLatLongMsg and sends at alert level 3.
		double[] location = getCurrentLocation(false);

        // These starting coordinates are sent only if getLatLongMsg finds no fix.
        double lat= location[0]; double lng = location[1];
        try {
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }

        getLatLongMsg(location, anjos, msg, lat, lng, 3);
	}
	

	/**
	 * Reads the GPS array up to MAXTRIES times, then the network array up to MAXTRIES times, then
	 * the last known GPS fix, then the last known network fix. When a fix with both coordinates
	 * non-zero is seen, a maps link is appended and its coordinates replace lat and lng. If every
	 * source is empty, a location error note is appended instead and the original lat and lng are
	 * sent.
	 */
	private void getLatLongMsg(double[] location, ArrayList<Anjo> anjos, String msg, double lat, double lng, int level){
		int tries = 0;
		boolean wifi = false;
		while (tries < MAXTRIES ){
		
			if((location[0] != 0 && location[1] != 0)){
				// Setting tries to MAXTRIES ends the loop after this pass.
				tries = MAXTRIES;
				String url = "https://maps.google.com/maps?q="+ location[0] + ","+  location[1];
				msg = msg + " " + url; lat = location[0]; lng = location[1];
			}else{
				location = getCurrentLocation(wifi); tries++;
				// After ten GPS reads the counter restarts for ten network reads.
				if ((tries == MAXTRIES) && wifi == false){
					tries = 0;
					wifi = true;
				}else
				if ((tries == MAXTRIES) && wifi == true){
					//final try
					location = getLastLocation(false);
					// Dropping tries to 9 below keeps the loop running one more pass, so the next
					// check sees the last known fix and adds the link. Example: both arrays stay
					// at 0 and the last known GPS fix is (-23.5, -46.6); tries becomes 9, the loop
					// repeats and the message ends with ...maps?q=-23.5,-46.6.
					if ((location[0] == 0) && (location[1] == 0) ){
						location = getLastLocation(true);
						if ((location[0] == 0) && (location[1] == 0) ){
							// Leaving tries at MAXTRIES ends the loop with this note and no link.
							msg = msg + " [Location Error] - iOKAY App (" + user.getName() +")";
						}else tries--;
					}else tries--;
				}
			}
		}//while
		sendMessages(anjos, msg, lat,lng, false, level);
	}
	
	/**
	 * Same search order as getLatLongMsg, but returns the fix instead of sending; returns {0, 0}
	 * when no source has one. A starting location with both coordinates non-zero is returned
	 * unchanged.
	 */
	public double[] getLatLong(double[] location){
		int tries = 0;
		boolean wifi = false;
		while (tries < MAXTRIES ){
		
			if((location[0] != 0 && location[1] != 0)){
				tries = MAXTRIES;
			}else{
				location = getCurrentLocation(wifi); tries++;
				if ((tries == MAXTRIES) && wifi == false){
					tries = 0;
					wifi = true;
				}else
				if (tries == MAXTRIES){
					//final try
					location = getLastLocation(false);
					if ((location[0] == 0) && (location[1] == 0) ){
						location = getLastLocation(true);
						if ((location[0] != 0) || (location[1] != 0) ){
							tries--;
						}
					}else tries--;
				}
			}
		}//while
		return location;
	}
    /**
     * Writes each network fix into locationNETWORK and shows its accuracy in the shared precision
     * label.
     */
    private class LocationListnerNETWORKImok implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {
            if(location!=null){
                locationNETWORK[0] = location.getLatitude();
                locationNETWORK[1] = location.getLongitude();
                if(DataContext.precision != null){
                    // The label text must contain ':'; everything up to it is kept and the
                    // accuracy in metres follows, e.g. "X:12.0m". Here the float is shown
                    // unformatted.
                    DataContext.precision.setText(DataContext.precision.getText().toString().substring(0, DataContext.precision.getText().toString().indexOf(":")) +":"+ location.getAccuracy() +"m");
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Writes each GPS fix into locationGPS and shows its accuracy in the shared precision label.
     */
    private class LocationListnerGPSImok implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {
            if(location!=null){
                locationGPS[0] = location.getLatitude();
                locationGPS[1] = location.getLongitude();
                if(DataContext.precision != null){
                    float prec = location.getAccuracy();
                    // Accuracy gets one decimal, e.g. 4.237 becomes "4.2m", with the default
                    // locale's decimal separator.
                    DataContext.precision.setText(DataContext.precision.getText().toString().substring(0, DataContext.precision.getText().toString().indexOf(":")) +":"+ String.format("%.1f",prec) +"m");
                }

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    public void callPrioritario(Preferences preferences, Context ctx){
        // The stored value "empty" means no priority contact is set, so a toast is shown instead
        // of a call; a null number does nothing.
        String number = preferences.getPrioritario();

        if(number!=null){
            if(number.equals("empty")){
                Toast.makeText(ctx, ctx.getResources().getString(R.string.main_contact), Toast.LENGTH_SHORT).show();
            }else{
                makeCall(ctx, number);
            }
        }
    }

    public void callPolicia(Preferences preferences, Context ctx){
        String number = preferences.getEmergencyNumber();
        makeCall(ctx, number);

    }

    private void makeCall(Context ctx, String number){
        // ACTION_CALL places the call directly rather than opening the dialer, which requires the
        // CALL_PHONE permission. FLAG_ACTIVITY_NEW_TASK lets the call start from a non-Activity
        // context such as the application context.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+ number));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(callIntent);
    }



	/**
	 * Returns the live array, not a copy: it may still read {0, 0}, and its contents change as
	 * fixes arrive.
	 */
	public double[] getCurrentLocation(boolean wifi){
		return wifi ? locationNETWORK : locationGPS;
	}
	/**
	 * If listening was stopped (lm is null), restarts the listeners the same way as
	 * startLocationListner, then asks the provider for its last known fix; returns {0, 0} when
	 * there is none.
	 */
	private double[] getLastLocation(String provider){
        if(lm == null){
            locationListnerGPS = new LocationListnerGPSImok();
            locationListnerNetwork = new LocationListnerNETWORKImok();
            lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
            if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER  ))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListnerGPS);
            if(lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER  ))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, locationListnerNetwork);
        }

        Location l = lm.getLastKnownLocation(provider);
		double[] response = new double[2];
		if (l != null){
			response[0] = l.getLatitude();
			response[1] = l.getLongitude();
		}
		return response;
	}

    /**
     * wifi true selects the network provider, false selects GPS.
     */
    public double[] getLastLocation(boolean wifi){
        return  wifi ? getLastLocation(LocationManager.NETWORK_PROVIDER) : getLastLocation(LocationManager.GPS_PROVIDER);
    }
	/**
	 * Sends the request text with the requestSituation flag set, no coordinates and alert level 4.
	 */
	public void solicitar(ArrayList<Anjo> anjos, Context ctx){
		String msg = ctx.getResources().getString(R.string.solicitarmsg);

        try {
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }
		sendMessages(anjos, msg, 0.0, 0.0, true, 4);
	}
	/**
	 * Sends the battery text with whatever the GPS array holds now, possibly 0.0, 0.0, at level 1,
	 * without waiting for a fix.
	 */
	public void sendBatteryInfo(ArrayList<Anjo> anjos, Context ctx){
		String msg = ctx.getResources().getString(R.string.bateria);
		double[] locations = getCurrentLocation(false);

        try {
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }

		sendMessages(anjos, msg,locations[0], locations[1], false, 1);
	}

	/**
	 * The REST payload carries the bare message, while every SMS gets the app suffix with the
	 * user's name, e.g. "msg iOKAY App (Name)".
	 */
	public void sendMessages(ArrayList<Anjo> anjos, final String message, double latitude, double longitude, boolean requestSituation, int level){

        if (verifyIfOnline(ctx)){
            RestService service = RestService.create();
            SendModel sendModel = new SendModel();

            sendModel.setFrom(user.getPhoneNumber());
            sendModel.setLatitude(latitude);
            sendModel.setLongitude(longitude);
            sendModel.setRequestSituation(requestSituation);
            sendModel.setText(message);
            sendModel.setAlert_level(level);

            // Each contact becomes one recipient of the same request.
            for(Anjo anjo : anjos){

                UserModel model = new UserModel();
				Log.d("SEND", "Sending to: " + anjo.getName());
                model.setName(anjo.getName());
                model.setPhoneNumber(anjo.getPhoneNumber());

                sendModel.getTo().add(model);

            }
            MessagesEndpoint.Sender send = service.getRestAdapter().create(MessagesEndpoint.Sender.class);


            final String smsMessage = message + " iOKAY App (" + user.getName() +")";

            // The server answers with the recipients that still need an SMS; on failure all get one
            send.SendMessage(sendModel, new Callback<List<UserModel>>() {

                @Override
                public void success(List<UserModel> models, Response response) {
                    for(UserModel model : models) {
						Log.d("SER", "SUCSESS");
                        sms.sendTextMessage(model.getPhoneNumber(), null, smsMessage, null, null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Texts the list passed in, which includes any group members the caller added.
                    for(Anjo anjo : anjos) {
						Log.d("SER", "Failed Msg");
                        sms.sendTextMessage(anjo.getPhoneNumber(), null, smsMessage, null, null);
                    }
                }
            });
        }else{
            // Offline, no request is made and every contact gets the SMS directly.
            String msg = message+ " iOKAY App (" + user.getName() +")";

            for (Anjo a: anjos){
                sms.sendTextMessage(a.getPhoneNumber(), null, msg, null, null);
            }
        }
	}

	/**
	 * A network that is still connecting counts as online; no active network counts as offline.
	 */
	private boolean verifyIfOnline(Context context){
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

    public void sendWhenHome(ArrayList<Anjo> anjos, Context ctx) {
        String msg = ctx.getResources().getString(R.string.cheguei_msg);

        try {
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }

        double locations[] = getCurrentLocation(false);
        sendMessages(anjos, msg, locations[0], locations[1], false, 1);
    }

    public void sendCustomMessage(String msg, ArrayList<Anjo> anjos){

        try {
            anjos.addAll(getAnjosFromActiveGroups());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessages(anjos, msg, 0.0, 0.0, false, 2);
    }

    /**
     * Each enabled group holds its members as a JSON array string of objects with "name" and "cel"
     * keys; a malformed string or missing key throws JSONException, which every caller catches. A
     * contact in two enabled groups is added twice.
     */
    private ArrayList<Anjo> getAnjosFromActiveGroups() throws JSONException {
        ArrayList<Anjo> active_anjos = new ArrayList<>();
        DatabaseManager bd = new DatabaseManager(ctx);
        ArrayList<Group> groups = bd.getAllGroups();
        for(Group group : groups){
            if(group.isEnabled()){
                JSONArray json_members = new JSONArray(group.getMembers());
                for(int i = 0; i<json_members.length(); i++){
                    Anjo a = new Anjo();
                    JSONObject contact = json_members.getJSONObject(i);
                    a.setName(contact.getString("name"));
                    a.setPhoneNumber(contact.getString("cel"));
                    active_anjos.add(a);
                }
            }
        }
        bd.closeDB();
        return active_anjos;
    }
}
