/*
 * Listens for messages from a paired wearable and maps each message path to an action of the
 * shared controller. The short paths send an ok, bad or custom-text message. The long paths send
 * an ok message with the flag set to true, call the police or make the priority call. When no
 * contacts are stored nothing is sent and a toast tells the user instead. After any action, the
 * preferences object is written back to the database.
 */
package imok.app.com.imok.services;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WearableService extends WearableListenerService {

    /**
     * Path strings the wearable side must send exactly; any other path does nothing.
     */
    public static final String OK_MSG = "ok_msg";
    public static final String BAD_MSG = "bad_msg";
    public static final String YELLOW_MSG = "yellow_msg";
    public static final String OK_MSG_LONG = "ok_msg_long";
    public static final String BAD_MSG_LONG = "bad_msg_long";
    public static final String YELLOW_MSG_LONG = "yellow_msg_long";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("WEAR", messageEvent.getPath());

        DatabaseManager db = new DatabaseManager(getApplicationContext());
        final ArrayList<Anjo> anjos = (ArrayList<Anjo>) db.getAllAnjos();
        if (anjos.size() <= 0) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sem_contatos), Toast.LENGTH_SHORT).show();
        } else {

            final Preferences prefs = db.getPreferences();
            // The controller is a shared static, created here when no screen made it before.
            if (DataContext.imokController == null) {
                DataContext.imokController = new ImokController(db.getUser(), getApplicationContext());
            }
            switch (messageEvent.getPath()){
                case OK_MSG:
                    DataContext.imokController.sendOkMsg(prefs, anjos, false);
                    break;
                case BAD_MSG:
                    DataContext.imokController.sendBadMsg(getApplicationContext(), prefs, anjos);
                    break;
                case YELLOW_MSG:
                    try {
                        // The custom text arrives as UTF-8 bytes in the message payload.
                        String text = new String(messageEvent.getData(), "UTF-8");
                        DataContext.imokController.sendCustomMessage(text, anjos);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case OK_MSG_LONG:
                    DataContext.imokController.sendOkMsg(prefs, anjos, true);
                    break;
                case BAD_MSG_LONG:
                    DataContext.imokController.callPolicia(prefs, getApplicationContext());
                    break;
                case YELLOW_MSG_LONG:
                    DataContext.imokController.callPrioritario(prefs, getApplicationContext());
                    break;
                default: break;
            }

            // Saves prefs after the controller call, so any change the controller made to the
            // object is persisted, even for unknown paths.
            db.updatePrefs(prefs);
        }
        db.close();
    }
}
