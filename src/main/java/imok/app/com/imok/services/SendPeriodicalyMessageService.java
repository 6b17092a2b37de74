package imok.app.com.imok.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;

import java.util.ArrayList;

/**
 * Each start sends the bad message to all contacts and enabled groups and adds one to the
 * numVermelho counter in preferences.
 */
public class SendPeriodicalyMessageService extends Service {
    DatabaseManager bd;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bd = new DatabaseManager(getApplicationContext());

        if(DataContext.imokController == null){
            DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
        }

        final ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
        final Preferences preferences = bd.getPreferences();
        // With neither contacts nor groups nothing is sent, and the counter is not changed.
        if (anjos.size() <= 0 && bd.getAllGroups().size() <= 0) {
            bd.close();
            return START_STICKY_COMPATIBILITY;
        }
        DataContext.imokController.sendBadMsg(getApplicationContext(), preferences, anjos);
        // Incremented only after sendBadMsg returns, so it counts sends.
        preferences.setNumVermelho(preferences.getNumVermelho() + 1);
        bd.updatePrefs(preferences);
        bd.close();

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
