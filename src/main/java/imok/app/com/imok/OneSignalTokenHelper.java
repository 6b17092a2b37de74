/*
 * Sends this device's OneSignal user id to the backend as a device registration for the stored
 * user. checkOneSignalTokenAndSync waits for OneSignal to report its ids and hands the user id to
 * sendRegistrationToServer. That method reads the user on an AsyncTask and, unless the name is
 * "empty", posts a DeviceModel through the REST Device endpoint. A 200 or 204 reply sets
 * GCM_SEND_TOKEN_TO_SERVER false and stores the token under OneSignalToken, and a failure sets the
 * flag true. Either callback then sends a REGISTRATION_COMPLETE local broadcast, while a skipped
 * user gets neither request nor broadcast.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.onesignal.OneSignal;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.UserEndpoint;
import imok.app.com.imok.rest.models.DeviceModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OneSignalTokenHelper {

    private Context context;

    public OneSignalTokenHelper(Context context) {
        this.context = context;
    }

    public void checkOneSignalTokenAndSync() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("debug", "User:" + userId);
                // Only userId is sent; registrationId is not used.
                sendRegistrationToServer(userId);
            }
        });
    }

    private void sendRegistrationToServer(final String token) {
        //Isso vai mandar o token para o servidor atravez da API REST
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                final String token = params[0];
                DatabaseManager bd = new DatabaseManager(context);
                User user = bd.getUser();
                bd.close();
                // A user named "empty" is skipped, so no request is made and no broadcast is sent.
                if (!user.getName().equals("empty")) {

                    RestService service = RestService.create();

                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.setOperationalSystem("A");
                    deviceModel.setPhoneNumber(user.getPhoneNumber());
                    deviceModel.setUniqueValue(token);

                    UserEndpoint.Device device = service.getRestAdapter().create(UserEndpoint.Device.class);
                    device.doRegister(deviceModel, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            // Other success statuses leave the flag and token unchanged but still
                            // broadcast below.
                            if (response.getStatus() == 200 || response.getStatus() == 204) {
                                sharedPreferences
                                        .edit()
                                        .putBoolean(Preferences.GCM_SEND_TOKEN_TO_SERVER, false)
                                        .apply();
                                sharedPreferences.edit().putString("OneSignalToken", token).apply();
                                Log.d("AA", "ok");
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Preferences.REGISTRATION_COMPLETE));
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            sharedPreferences
                                    .edit()
                                    .putBoolean(Preferences.GCM_SEND_TOKEN_TO_SERVER, true)
                                    .apply();
                            Log.d("AA", "badass");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Preferences.REGISTRATION_COMPLETE));
                        }
                    });
                }
                return null;
            }
        };
        asyncTask.execute(token);
    }

}
