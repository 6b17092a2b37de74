/*
 * Stand-in for the OneSignal push service SDK (not served here): only the members the app calls.
 * It makes this install's push id once, keeps it in SharedPreferences and hands it to the
 * idsAvailable handlers once init() has run. Pushes reach the app through the manifest's
 * receiver services.OneSignalReceiver.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public void init() {
            appContext = context;
            List<IdsAvailableHandler> waiting = new ArrayList<>(pending);
            pending.clear();
            for (IdsAvailableHandler handler : waiting) {
                idsAvailable(handler);
            }
        }
    }

    private static Context appContext;
    private static final List<IdsAvailableHandler> pending = new ArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void sendTag(String key, String value) {
        Log.d("OneSignal", "tag " + key + "=" + value);
    }

    /** Calls back at once after init(), else when init() runs. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (appContext == null) {
            pending.add(handler);
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", 0);
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        handler.idsAvailable(userId, null);
    }
}
