/*
 * Background service that watches connectivity changes and sends an arrival message to contacts
 * once each time the device joins the home Wi-Fi network. A receiver registered for
 * CONNECTIVITY_ACTION checks whether the active network is Wi-Fi and compares its SSID with the
 * stored home SSID. On a match it calls the shared controller's sendWhenHome. A "home_sent" flag
 * in the "IOKAY" shared preferences limits this to one message per arrival. Connecting to any
 * non-Wi-Fi network clears the flag, so the next arrival sends again.
 */
package imok.app.com.imok.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;

import java.util.ArrayList;

public class IokayWifiListenerService extends Service {

    /**
     * Single receiver instance; setupReceiver reuses it and registers it again instead of creating
     * a second one.
     */
    private BroadcastReceiver SSIDReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        setupReceiver();
    }

    private void setupReceiver() {

        // On a later call, such as onBind after onCreate, the existing receiver is unregistered
        // before the registration below, so it is not registered twice.
        if (SSIDReceiver == null) {
            SSIDReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    networkInfo.getState();
                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMan.getActiveNetworkInfo();

                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        final DatabaseManager bd  = new DatabaseManager(getApplicationContext());

                        // The controller is a shared static; it is built here from the stored user
                        // when nothing has created it yet.
                        if(DataContext.imokController == null){
                            DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
                        }

                        Preferences preferences = bd.getPreferences();
                        SharedPreferences share =  getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = share.edit();

                        // The home check runs only when getEnviarCheguei() returns 0; any other
                        // value skips sending but still closes the database.
                        if(preferences.getEnviarCheguei() == 0){

                            String SSID = preferences.getHomeSSID();
                            // WifiManager reports the SSID wrapped in double quotes, so the quotes
                            // are stripped before comparing; for example "\"Home\"" becomes
                            // "Home".
                            String localSSID = myWifiManager.getConnectionInfo().getSSID().replaceAll("\"","");
                            // Joining a different Wi-Fi network neither sends nor resets the flag.
                            if(SSID != null && SSID.equals(localSSID)){
                                // Send only once per arrival at home

                                boolean imHome = share.getBoolean("home_sent", false);
                                if(!imHome) {
                                    ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
                                    DataContext.imokController.sendWhenHome(anjos, context);
                                    edit.putBoolean("home_sent", true);
                                    edit.apply();
                                }
                            }
                        }
                        bd.close();
                    }else if(netInfo != null){
                        SharedPreferences share =  getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
                        boolean imHome = share.getBoolean("home_sent", false);
                        if(imHome) {
                            SharedPreferences.Editor edit = share.edit();
                            edit.putBoolean("home_sent", false);
                            edit.apply();
                        }
                    }
                }
            };
        } else {
            //If BroadcastReceiver already exists stop it for cleanup
            unregisterReceiver(SSIDReceiver);
        }
        registerReceiver(SSIDReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(SSIDReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        setupReceiver();
        return null;
    }
}
