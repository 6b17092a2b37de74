/*
 * Stand-in for the Wearable API's WearableListenerService (the wearable link needs Google Play
 * services and a watch): a start with the extras "path" and "data" delivers that message to
 * onMessageReceived, as a message from the watch would.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("path")) {
            onMessageReceived(new MessageEvent(intent.getStringExtra("path"), intent.getByteArrayExtra("data")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
