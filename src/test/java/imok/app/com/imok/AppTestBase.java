/*
 * Base for the app tests: before each test it makes sure one local backend exists for the whole
 * run, points the backend and gateway properties at it, empties the backend's recorded users,
 * devices, requests and gateway texts, and resets the static DataContext flags and the last sent
 * SMS. Helpers write users, contacts and preferences through DatabaseManager, open a tab's
 * fragment, and poll the main looper until answers from background requests arrive.
 */
package imok.app.com.imok;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** Starts the backend stand-in on 127.0.0.1, points the app's settings at it, and clears app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so one server and its port last across tests; the system properties are set only when
     * it is first created.
     */
    static BackendServer backend;

    Context context;

    @Before
    public void startBackendAndClearState() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0);
            System.setProperty("imok.backend.url", "http://127.0.0.1:" + backend.getPort() + "/api/");
            System.setProperty("imok.gateway.url", "http://127.0.0.1:" + backend.getPort() + "/gateway/");
        }
        backend.users.clear();
        backend.devices.clear();
        backend.requests.clear();
        backend.gatewayTexts.clear();
        // DataContext's fields are static and outlive each test's activities, so they are reset
        // here or a test would see the previous test's controller or red-repeat flag.
        DataContext.imokController = null;
        DataContext.callingTime = false;
        DataContext.showHelpActivity = false;
        DataContext.exitedApp = false;
        DataContext.locating = false;
        context = RuntimeEnvironment.getApplication();
        // The default SmsManager is shared across tests, so its last sent message is cleared to
        // keep lastSms from reporting an earlier test's SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** A registered user with the default preferences, as after registration. */
    Preferences registerUser() {
        DatabaseManager db = new DatabaseManager(context);
        User user = new User();
        user.setName("Ana");
        user.setPhoneNumber("+5511900000000");
        db.createUser(user);
        // Default preferences for the user's name, with location keeping switched on before they
        // are stored; the object returned is reread from the database, so callers edit what was
        // actually stored.
        Preferences defaults = new Preferences(user.getName(), context);
        defaults.setKeepLocation(1);
        db.createPrefs(defaults);
        Preferences prefs = db.getPreferences();
        db.close();
        return prefs;
    }

    Anjo addContact(String name, String phone) {
        Anjo anjo = new Anjo();
        anjo.setName(name);
        anjo.setPhoneNumber(phone);
        DatabaseManager db = new DatabaseManager(context);
        db.createAnjo(anjo);
        // Reread by number so the contact returned carries the id the database assigned.
        anjo = db.getAnjoByNumber(phone);
        db.close();
        return anjo;
    }

    Preferences prefs() {
        DatabaseManager db = new DatabaseManager(context);
        Preferences prefs = db.getPreferences();
        db.close();
        return prefs;
    }

    void updatePrefs(Preferences prefs) {
        DatabaseManager db = new DatabaseManager(context);
        db.updatePrefs(prefs);
        db.close();
    }

    /** Opens the main screen on the tab at index and gives that tab's fragment; its activity is the screen. */
    static <T extends Fragment> T openTab(int index, Class<T> type) {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Selecting the tab and then idling two seconds of looper time lets the fragment
        // transaction run before the fragment is looked up.
        screen.getActionBar().selectTab(screen.getActionBar().getTabAt(index));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return type.cast(screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Runs the main looper until the condition holds (background requests answer through it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 tries with 25 ms sleeps, about ten seconds, idling the main looper on each so
        // that callbacks posted there can run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The message sends the backend took, each as its request line. */
    static long sends() {
        return backend.requests.stream().filter(r -> r.startsWith("POST /api/message/send")).count();
    }
}
